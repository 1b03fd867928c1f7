/*
 * Writes the app's exported settings to a backup file and reports the result in a message titled
 * with the export string. The bytes come from TvSettings, and the file is opened through a
 * UriStorage built from the intent's action string. Any exception along the way, including one
 * thrown on close, ends in the failure message instead of the success one.
 */
package se.elvinix.tvlibrary.core.ui;

import android.content.Intent;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.UriStorage;

import se.quanotec.sparkle.R;

public final class ExportConfigurationRunnable implements Runnable {
    public final SetupActivity.SourcesFragment callback;
    public final Intent intent;

    public ExportConfigurationRunnable(SetupActivity.SourcesFragment exportResultCallback, Intent intent) {
        this.callback = exportResultCallback;
        this.intent = intent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        androidx.fragment.app.Fragment fragment = this.callback;
        String action = this.intent.getAction();
        try {
            byte[] bytes = new TvSettings(fragment.requireActivity()).exportBytes();
            UriStorage uriStorage = new UriStorage(fragment.requireActivity(), action);
            OutputStream outputStream = null;
            try {
                // The file name is the app name in lower case, then "_configuration_", then the
                // current local date as eight digits in year, month, day order, then ".bak".
                String str = DeviceUtils.getAppName(fragment.requireActivity(), true).toLowerCase() + "_configuration_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis())) + ".bak";
                outputStream = uriStorage.openOutputStream(str);
                outputStream.write(bytes, 0, bytes.length);
            } catch (Throwable throwable) {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } finally {
                    uriStorage.close2();
                }
                throw throwable;
            }
            // close2 sits in a finally block so the storage is released even when closing the
            // stream throws.
            try {
                outputStream.close();
            } finally {
                uriStorage.close2();
            }
            DeviceUtils.showMessage(fragment.requireActivity(), fragment.getString(R.string.setup_source_export_configuration), fragment.getString(R.string.setup_source_export_configuration_success));
        } catch (Exception e) {
            DeviceUtils.showMessage(fragment.requireActivity(), fragment.getString(R.string.setup_source_export_configuration), fragment.getString(R.string.setup_source_export_configuration_fail));
        }
    }
}
