package app.settings2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import se.quanotec.sparkle.R;

public final class UpdateManager {
	public static final long maxUpdateAge = TimeUnit.MINUTES.toMillis(10);
	public static final ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

	public static int status = 0;

	public interface UpdateListener {
		void onStatus(String status);
		void onError(int code);
	}

	public static void notifyError(Context context, int code) {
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

	public static class UpdateInfo implements Parcelable {
		public String name;
		public String url;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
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
