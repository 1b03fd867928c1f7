package se.elvinix.tvlibrary.core.ui;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.k0_2;

import common.AppSettings;
import app.settings2.DeviceUtils;
import app.settings2.UriStorage;
import app.settings.TvSettings;
import app.diagnostics.CrashlyticsSupport;
import app.ui.BackStackTag;
import app.epg2.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import se.quanotec.sparkle.R;

/**
 * Restores settings from a backup. It covers the content with a fragment, clears cached data for
 * every existing source, imports the backup bytes, then restarts SetupActivity whether or not the
 * import worked.
 */
public final class RestoreSourceRunnable implements Runnable {
    public final SetupActivity.RestoreFragment.RestoreHandler owner;
    public final Intent intent;

    public RestoreSourceRunnable(SetupActivity.RestoreFragment.RestoreHandler owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Add overlay fragment on top of the content
        BackStackTag dummy = new BackStackTag();
        k0_2 fragmentManager = owner.fragment.J;
        androidx.fragment.app.a_2 transaction = androidx.fragment.app.o_2.e(fragmentManager, fragmentManager);
        transaction.d(android.R.id.content, dummy, null, 1);
        transaction.g(false);

        // Clean out old sources before restore
        AppSettings settings = new TvSettings(owner.fragment.M0());
        List<Integer> existingInputs = settings.getSourceIds(false);
        for (int id : existingInputs) {
            // A failure on one source is logged and skipped, so the remaining sources are still
            // cleared and the restore goes ahead.
            try {
                InputSource input = InputSource.createRecord(owner.fragment.M0(), settings, null, id);
                // True only when startup_time is a multiple of 10. For example 1230 gives true and
                // 1231 gives false. A missing key gives -1 % 10 = -1, so false.
                boolean forceVacuum = settings.preferences.getLong("startup_time", -1L) % 10L == 0L;
                input.clearCache(forceVacuum);
            } catch (Exception e) {
                Log.e("se.elvinix.tvlibrary.core.ui.SetupActivity", "Error while cleaning out old source before restore");
            }
        }

        // The backup URI arrives as the intent's action string.
        String backupFile = intent.getAction();
        try {
            Uri url = Uri.parse(backupFile);
            // The storage root is the URI text with its last path segment removed. For
            // ".../backups/settings.json" that is ".../backups/", and the file is then opened by
            // "settings.json".
            UriStorage storage = new UriStorage(owner.fragment.M0(), url.toString().replace(url.getLastPathSegment(), ""));
            // The whole file is buffered first, so a read that fails part way never reaches
            // importSettingsBytes.
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            InputStream inStream = null;
            try {
                inStream = storage.openInputStream2(url.getLastPathSegment());
                int read;
                byte[] buffer = new byte[1024];
                while ((read = inStream.read(buffer)) != -1) {
                    outBytes.write(buffer, 0, read);
                }
            } catch (IOException e) {
                throw e;
            } finally {
                // Stream and storage are closed on both success and failure. A close error goes to
                // the outer catch and is reported as a failed restore.
                if (inStream != null) {
                    inStream.close();
                }
                storage.close2();
            }

            TvSettings settings2 = new TvSettings(owner.fragment.M0());
            settings2.importSettingsBytes(outBytes.toByteArray());

            DeviceUtils.showMessage(owner.fragment.M0(), owner.fragment.S0(R.string.setup_source_restore_configuration), owner.fragment.S0(R.string.setup_source_restore_configuration_success));
        } catch (Exception e) {
            DeviceUtils.showMessage(owner.fragment.M0(), owner.fragment.S0(R.string.setup_source_restore_configuration), owner.fragment.S0(R.string.setup_source_restore_configuration_fail));
            CrashlyticsSupport.logException("Restore fail", e);
        }

        // Refresh liveData and restart activity
        TvSettings.SettingsLiveData liveData = TvSettings.SettingsLiveData.getInstance(owner.fragment.M0());
        liveData.refresh(owner.fragment.M0());

        owner.fragment.M0().finish();
        Intent intent = new Intent(owner.fragment.M0(), SetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        owner.fragment.A1(intent);
    }
}
