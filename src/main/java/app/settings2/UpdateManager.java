/*
 * Coordinates the update flow through static state: listeners receive status text and error codes,
 * and status keeps checks from overlapping. check reads the server address from settings, then
 * fetches and parses the answer on a worker thread. It handles the result on the main thread,
 * where it may open a dialog carrying the parcelled UpdateInfo. UpdateDownloadTask reuses
 * notifyStatus, notifyError and status for the download and install steps.
 */
package app.settings2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.settings.TvSettings;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.quanotec.sparkle.R;

public final class UpdateManager {
	public static final long maxUpdateAge = TimeUnit.MINUTES.toMillis(10);
	/**
	 * The notify methods iterate this plain ArrayList, so it must not be changed from inside a
	 * listener callback, or the iteration throws ConcurrentModificationException.
	 */
	public static final ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

	/**
	 * 0 means idle and 1 means a check is running; UpdateDownloadTask sets 3 while launching the
	 * installer and then 0.
	 */
	public static int status = 0;

	public interface UpdateListener {
		void onStatus(String status);
		void onError(int code);
	}

	public static void notifyError(Context context, int code) {
		// The error is first sent as status text containing the code, then through onError; a
		// failed check, for example, sends code 1 both ways.
		notifyStatus(context.getString(R.string.update_status_error, code));

		for (UpdateListener listener : listeners) {
			listener.onError(code);
		}
	}

	public static void notifyStatus(String status) {
		for (UpdateListener listener : listeners) {
			listener.onStatus(status);
		}
	}

	/**
	 * Asks the update server named by the "update_url" setting for its newest version, answered
	 * as JSON {"name": version, "url": APK address}. A version newer than this app's is reported
	 * and offered in the update dialog, whose "update_ok" result (request code 0) the fragment
	 * hands to UpdateDownloadTask; any other answer reports that the app is up to date. A failed
	 * check is error 1.
	 */
	public static boolean check(final Fragment fragment) {
		final Context context = fragment.requireContext();
		// A missing setting leaves server null; the URL constructor then throws inside the thread,
		// which ends as error 1.
		final String server = new TvSettings(context).preferences.getString("update_url", null);
		// Test-and-set under the class lock, so two concurrent calls cannot both start; a busy
		// call returns true without doing anything.
		synchronized (UpdateManager.class) {
			if (status != 0) return true;
			status = 1;
		}
		notifyStatus(context.getString(R.string.update_status_checking));
		// Bound to the main looper, so status reset, listener calls and the dialog launch happen
		// on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			UpdateInfo answer = null;
			// The reader is always closed; a network failure or malformed JSON leaves answer null.
			try (InputStreamReader reader = new InputStreamReader(new URL(server).openStream(), StandardCharsets.UTF_8)) {
				answer = new com.google.gson.Gson().fromJson(reader, UpdateInfo.class);
			} catch (Exception e) {
				Log.e("UpdateManager", "Error while checking for updates at " + server, e);
			}
			final UpdateInfo info = answer;
			handler.post(() -> {
				// Reset before any listener runs, so a listener can already start another check.
				status = 0;
				if (info == null || info.name == null || info.url == null) {
					notifyError(context, 1);
				} else if (VersionComparator.compareVersions(info.name, DeviceUtils.getAppVersionName(context)) <= 0) {
					notifyStatus(context.getString(R.string.update_status_latest));
				} else {
					notifyStatus(context.getString(R.string.update_status_available, info.name));
					// A detached fragment gets no dialog, but the "available" status has already
					// been sent.
					if (fragment.isAdded()) {
						Intent intent = new Intent(context, DialogActivity.class);
						intent.putExtra("dialog_description", context.getString(R.string.update_dialog, info.name));
						intent.putExtra("dialog_button_1_text", context.getString(R.string.update_dialog_ok));
						intent.putExtra("dialog_button_1_value", "update_ok");
						intent.putExtra("dialog_button_2_text", context.getString(R.string.dialog_exit_cancel));
						intent.putExtra("dialog_button_2_value", "update_cancel");
						// Passed as a Parcelable extra, which is why UpdateInfo implements
						// Parcelable.
						intent.putExtra("dialog_content", info);
						fragment.startActivityForResult(intent, 0);
					}
				}
			});
		}).start();
		// Returns true both when a check starts and when one is already running.
		return true;
	}

	public static class UpdateInfo implements Parcelable {
		public String name;
		public String url;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order, name then url, must match the read order in the Parcel constructor.
			dest.writeString(name);
			dest.writeString(url);
		}

		public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
			@Override
			public UpdateInfo createFromParcel(Parcel source) {
				return new UpdateInfo(source);
			}

			@Override
			public UpdateInfo[] newArray(int size) {
				return new UpdateInfo[size];
			}
		};

		/**
		 * No-argument constructor that Gson uses when building an instance from the JSON answer.
		 */
		public UpdateInfo() {
		}

		public UpdateInfo(String name, String url) {
			this.name = name;
			this.url = url;
		}

		public UpdateInfo(Parcel source) {
			name = source.readString();
			url = source.readString();
		}
	}
}
