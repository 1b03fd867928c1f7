/*
 * Runs on the main thread after boot, program initialization or upgrade: it starts a
 * BillingManager and, once billing calls back with a result or an error, sends the sync and
 * scheduling broadcasts to TaskReceiver, then releases the manager. The billing result code
 * becomes the sync_internal extra, and an error maps to 0. After a package replacement it first
 * upgrades stored preferences from the saved version to the installed versionCode.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.tv.TvContract;

import billing.BillingManager;

import java.util.ArrayList;

import app.settings2.DeviceUtils;
import app.settings.TvSettings;

public final class BootSyncTask implements Runnable {
    /**
     * Its action picks the branch in startSyncs and must be non-null, since switching on a null
     * string throws; BootReceiver only posts this task after checking that.
     */
    public final Intent intent;
    public final Context context;
    public final TvSettings settings;

    public BootSyncTask(Intent intent, Context context, TvSettings settings) {
        this.intent = intent;
        this.context = context;
        this.settings = settings;
    }

    @Override
    public final void run() {
        BillingManager billingManager = new BillingManager();
        billingManager.listener = new BillingManager.BillingListener() {
            @Override
            public final void onError(int code) {
                // An error still starts every sync, just with 0 as the internal value.
                startSyncs(0);
                billingManager.release();
            }
            @Override
            public final void onResult(int code, ArrayList deprecatedProducts) {
                startSyncs(code);
                billingManager.release();
            }
            public final void startSyncs(int internal) {
                Context context = BootSyncTask.this.context;
                switch (BootSyncTask.this.intent.getAction()) {
                    case Intent.ACTION_MY_PACKAGE_REPLACED:
                        /*
                         * The package was just upgraded, run any required preference upgrades.
                         */
                        TvSettings settings = new TvSettings(context);
                        // A missing version key reads as 0; if the package lookup fails,
                        // newVersion stays 0 too, and both go to upgradePreferences as they are.
                        int oldVersion = settings.preferences.getInt("version", 0);
                        boolean allowIncompatible = DeviceUtils.allowIncompatible;
                        int newVersion = 0;
                        try {
                            newVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        }
                        catch (PackageManager.NameNotFoundException ignore) { }
                        settings.upgradePreferences(oldVersion, newVersion);
                        settings.logDeviceInfo();
                    // No break above: the replaced-package case falls through, so an upgrade runs
                    // the preference steps and then the same broadcasts as boot.
                    case Intent.ACTION_BOOT_COMPLETED:
                    case TvContract.ACTION_INITIALIZE_PROGRAMS:
                    default:
                        Intent dvrTaskIntent = new Intent(context, TaskReceiver.class);
                        dvrTaskIntent.putExtra("sync_internal", internal);
                        dvrTaskIntent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
                        context.sendBroadcast(dvrTaskIntent);

                        Intent homescreenTaskIntent = new Intent(context, TaskReceiver.class);
                        homescreenTaskIntent.putExtra("sync_internal", internal);
                        homescreenTaskIntent.setAction("se.elvinix.intent.TASK_START_HOMESCREEN_SYNC");
                        context.sendBroadcast(homescreenTaskIntent);

                        // The timer and reminder broadcasts carry no sync_internal extra, unlike
                        // the two sync broadcasts above.
                        Intent timersTaskIntent = new Intent(context, TaskReceiver.class);
                        timersTaskIntent.setAction("se.elvinix.intent.TASK_SCHEDULE_TIMERS");
                        context.sendBroadcast(timersTaskIntent);

                        Intent remindersTaskIntent = new Intent(context, TaskReceiver.class);
                        remindersTaskIntent.setAction("se.elvinix.intent.TASK_SCHEDULE_REMINDERS");
                        context.sendBroadcast(remindersTaskIntent);

                        // Monitoring starts only when start_on_boot is set; it defaults to off.
                        if (BootSyncTask.this.settings.preferences.getBoolean("start_on_boot", false))
                            TaskReceiver.sendMonitorAction(context, true);
                }
            }
        };
        // Nothing is sent until billing calls one of the listener methods.
        billingManager.start(context);
    }
}
