/*
 * Restores the whole configuration from a backup file and restarts setup. It covers the screen
 * with a BackStackTag fragment and clears the cache of every existing source. It then reads the
 * file named by the intent into memory, imports the bytes through TvSettings and reports success
 * or failure. Whatever the outcome, it refreshes the settings LiveData, finishes the activity and
 * starts a fresh SetupActivity.
 */
package se.elvinix.tvlibrary.core.ui;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import app.settings2.DeviceUtils;
import app.settings2.UriStorage;
import app.settings.TvSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.ui.BackStackTag;
import app.epg2.EpgSource;
import app.sourcefactory.ChannelKind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import se.quanotec.sparkle.R;

public final class RestoreSourceRunnable implements Runnable {
    public final SetupActivity.SourcesFragment owner;
    public final Intent intent;

    public RestoreSourceRunnable(SetupActivity.SourcesFragment owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Add overlay fragment on top of the content
        BackStackTag dummy = new BackStackTag();
        FragmentManager fragmentManager = owner.getParentFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(android.R.id.content, dummy, null);
        transaction.commit();

        // Clean out old sources before restore
        TvSettings settings = new TvSettings(owner.requireActivity());
        List<Integer> existingInputs = settings.getSourceIds(false);
        // Caches are cleared one source at a time, and a failure is only logged, so one broken
        // source does not stop the restore.
        for (int id : existingInputs) {
            try {
                EpgSource input = ChannelKind.createRecord(owner.requireActivity(), settings, null, id);
                // Vacuum is forced only when the stored startup time is a multiple of 10: 1230
                // forces it, 1234 does not. The default -1 leaves a remainder of -1 in Java, so it
                // does not force it either.
                boolean forceVacuum = settings.preferences.getLong("startup_time", -1L) % 10L == 0L;
                input.clearCache(forceVacuum);
            } catch (Exception e) {
                Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity", "Error while cleaning out old source before restore");
            }
        }

        // The backup location is taken from the intent's action string and parsed as a URI.
        String backupFile = intent.getAction();
        try {
            Uri url = Uri.parse(backupFile);
            String encodedPath = url.getEncodedPath();
            // The storage is opened on the parent directory. For the encoded path
            // "/backups/tv.json", the path is cut after the last '/' to "/backups/", and the file
            // is then opened by its last segment "tv.json".
            UriStorage storage = new UriStorage(owner.requireActivity(), url.buildUpon().encodedPath(encodedPath.substring(0, encodedPath.lastIndexOf('/') + 1)).build().toString());
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            InputStream inStream = null;
            try {
                inStream = storage.openInputStream2(url.getLastPathSegment());
                int read;
                byte[] buffer = new byte[1024];
                // Reads in 1024-byte chunks until read returns -1, holding the whole file in
                // memory before the import.
                while ((read = inStream.read(buffer)) != -1) {
                    outBytes.write(buffer, 0, read);
                }
            } catch (IOException e) {
                throw e;
            } finally {
                // The nested finally blocks close the stream first and the storage second; the
                // storage is closed even if closing the stream throws.
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                } finally {
                    storage.close2();
                }
            }

            TvSettings settings2 = new TvSettings(owner.requireActivity());
            settings2.importSettingsBytes(outBytes.toByteArray());

            DeviceUtils.showMessage(owner.requireActivity(), owner.getString(R.string.setup_source_restore_configuration), owner.getString(R.string.setup_source_restore_configuration_success));
        } catch (Exception e) {
            DeviceUtils.showMessage(owner.requireActivity(), owner.getString(R.string.setup_source_restore_configuration), owner.getString(R.string.setup_source_restore_configuration_fail));
            FirebaseCrashlytics.getInstance().log("Restore fail");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Refresh liveData and restart activity
        TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(owner.requireActivity());
        liveData.refresh(owner.requireActivity());

        owner.requireActivity().finish();
        // This local intent shadows the field, which was already read above.
        Intent intent = new Intent(owner.requireActivity(), SetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        owner.startActivity(intent);
    }
}
