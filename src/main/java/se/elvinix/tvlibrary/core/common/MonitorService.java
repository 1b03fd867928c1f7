package se.elvinix.tvlibrary.core.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.d_2;

import app.settings.TvSettings;

import app.settings2.DeviceUtils;
import app.settings2.NotificationChannels;
import app.settings2.ScreenStateReceiver;

import compat.ChannelFactory;
import compat.ChannelSetup;

import foreground.ForegroundNotifier;

import java.util.concurrent.CountDownLatch;

import notification.NotificationBuilder;

import se.quanotec.sparkle.R;

import worker.ForegroundDetails;

public class MonitorService extends Worker {
    public CountDownLatch stopLatch;

    public MonitorService(Context context, WorkerParameters params) {
        super(context, params);

        // Notification channels exist only from Android O. The channel is created only when the
        // monitor channel lookup returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.a.getSystemService(Context.NOTIFICATION_SERVICE);
            if (NotificationChannels.getMonitorChannel(notificationManager) == null) {
                ChannelSetup.init();
                notificationManager.createNotificationChannel(ChannelFactory.create(DeviceUtils.getAppName(this.a, false)));
            }
        }
    }

    @Override
    public final void c() {
        if (stopLatch != null) {
            stopLatch.countDown();
        }
    }

    @Override
    public final d_2.a_2.c_2 e() {
        ForegroundNotifier foregroundUpdater = this.b.h;
        // Passes the details from f() to the updater before registering the receiver and blocking.
        foregroundUpdater.update(this.a, this.b.a, f());

        launchOnBoot();

        ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.a.registerReceiver(screenReceiver, filter);

        try {
            // The latch is created just before the wait. c counts it down to release await, and a
            // null latch is skipped there.
            stopLatch = new CountDownLatch(1);
            stopLatch.await();
        } catch (InterruptedException e) {
            // Nothing to do
        }

        // Runs after a normal release and after an interrupt alike, since the catch swallows the
        // interrupt.
        this.a.unregisterReceiver(screenReceiver);

        return new d_2.a_2.c_2();
    }

    @Override
    public final ForegroundDetails f() {
        NotificationBuilder builder = new NotificationBuilder(this.a, "MONITOR_SERVICE_CHANNEL");
        // Title and ticker both use the app name, passed through NotificationBuilder.clip.
        builder.contentTitle = NotificationBuilder.clip(DeviceUtils.getAppName(this.a, false));
        builder.notification.tickerText = NotificationBuilder.clip(DeviceUtils.getAppName(this.a, false));
        builder.notification.icon = R.mipmap.ic_simple;
        builder.setPriority(2);
        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the third argument is 1 instead of 0. The other arguments are the
            // same.
            return new ForegroundDetails(3, notification, 1);
        } else {
            return new ForegroundDetails(3, notification, 0);
        }
    }

    public final void launchOnBoot() {
        /* If start on boot is enabled, launch the app */
        if (!DeviceUtils.ready && new TvSettings(this.a).preferences.getBoolean("start_on_boot", false)) {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an Activity.
            this.a.startActivity(DeviceUtils.buildMainActivityIntent(null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
