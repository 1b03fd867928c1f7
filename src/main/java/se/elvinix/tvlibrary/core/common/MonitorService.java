/*
 * WorkManager worker that runs as foreground work and listens for screen on and off broadcasts
 * until it is stopped. The constructor makes sure the notification channel exists on Android O and
 * above. doWork promotes the worker with the notification from getForegroundInfo, optionally
 * launches the main activity, and registers a ScreenStateReceiver. It then blocks on stopLatch,
 * which onStopped releases from another thread, and finally unregisters the receiver and returns
 * success.
 */
package se.elvinix.tvlibrary.core.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;

import app.settings.TvSettings;

import app.settings2.DeviceUtils;
import app.settings2.NotificationChannels;
import app.settings2.ScreenStateReceiver;

import java.util.concurrent.CountDownLatch;

import se.quanotec.sparkle.R;

public class MonitorService extends Worker {
    /**
     * A count of one means a single countDown from onStopped is enough to release the blocked
     * doWork.
     */
    public CountDownLatch stopLatch = new CountDownLatch(1);

    public MonitorService(Context context, WorkerParameters params) {
        super(context, params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, and its id must match the one the builder
            // uses in getForegroundInfo, or the notification has no channel to post to.
            if (NotificationChannels.getMonitorChannel(notificationManager) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("MONITOR_SERVICE_CHANNEL", DeviceUtils.getAppName(getApplicationContext(), false), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    @Override
    public final void onStopped() {
        if (stopLatch != null) {
            stopLatch.countDown();
        }
    }

    @Override
    public final Result doWork() {
        // Promotion is requested before the worker blocks, since doWork does not return until the
        // worker is stopped.
        setForegroundAsync(getForegroundInfo());

        launchOnBoot();

        ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is registered on the application context, and the same context unregisters
        // it once the wait ends.
        getApplicationContext().registerReceiver(screenReceiver, filter);

        try {
            // The latch is created with the worker, so a stop before this wait is kept. c counts it
            // down to release await, and a null latch is skipped there.
            stopLatch.await();
        } catch (InterruptedException e) {
            // Nothing to do
        }

        getApplicationContext().unregisterReceiver(screenReceiver);

        return Result.success();
    }

    @Override
    public final ForegroundInfo getForegroundInfo() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "MONITOR_SERVICE_CHANNEL");
        builder.setContentTitle(DeviceUtils.getAppName(getApplicationContext(), false));
        builder.setTicker(DeviceUtils.getAppName(getApplicationContext(), false));
        builder.setSmallIcon(R.mipmap.ic_simple);
        builder.setPriority(2);
        Notification notification = builder.build();

        // Notification id 3 is used on every SDK level; only the service-type argument differs,
        // and it is passed as 1 from Q on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(3, notification, 1);
        } else {
            return new ForegroundInfo(3, notification, 0);
        }
    }

    /**
     * DeviceUtils.ready is false whenever no resumed lifecycle has been reported, so the activity
     * is started only when the app is not in the foreground and start_on_boot is set.
     * FLAG_ACTIVITY_NEW_TASK is required because the start comes from a non-activity context.
     */
    public final void launchOnBoot() {
        /* If start on boot is enabled, launch the app */
        if (!DeviceUtils.ready && new TvSettings(getApplicationContext()).preferences.getBoolean("start_on_boot", false)) {
            getApplicationContext().startActivity(DeviceUtils.buildMainActivityIntent(null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
