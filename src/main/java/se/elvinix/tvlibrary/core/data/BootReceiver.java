/*
 * Reacts to boot, package replacement and TV program initialization broadcasts on a compatible
 * device by posting a BootSyncTask to the main thread, but only when TvSettings reports at least
 * one source id.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.settings2.DeviceUtils;
import app.settings.TvSettings;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (DeviceUtils.isCompatibleDevice(context) && intent != null && intent.getAction() != null) {
            // Program initialization is only handled when an installer package is known
            boolean noInstaller = true;
            if (intent.getAction().equals(TvContract.ACTION_INITIALIZE_PROGRAMS)) {
                try {
                    // getInstallerPackageName can throw or return null or empty; each of these
                    // leaves noInstaller true, so the initialize-programs action is dropped while
                    // the other two actions still pass.
                    noInstaller = TextUtils.isEmpty(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
                } catch (Exception ignore) { }
            }
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                    || (intent.getAction().equals(TvContract.ACTION_INITIALIZE_PROGRAMS) && !noInstaller)
                    || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                TvSettings settings = new TvSettings(context);
                // With no sources configured there is nothing to sync, so no task is posted.
                if (settings.getSourceIds(true).size() > 0) {
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new BootSyncTask(intent, context, settings));
                }
            }
        }
    }
}
