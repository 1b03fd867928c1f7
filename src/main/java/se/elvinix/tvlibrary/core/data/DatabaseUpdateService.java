package se.elvinix.tvlibrary.core.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.UUID;

import app.settings2.DeviceUtils;
import compat.NotificationBuilder;
import app.contenturi.ExtendedDatabaseHelper;
import jobs.ForegroundSpec;
import jobutils.ForegroundSetter;

import se.quanotec.sparkle.R;

/**
 * Foreground worker that drops tables left over from older database versions after an upgrade.
 */
public class DatabaseUpdateService extends Worker {
    public DatabaseUpdateService(Context context, WorkerParameters params) {
        super(context, params);
        // Create a Notification channel
        if (Build.VERSION.SDK_INT >= 26) {
            Context appContext = this.a;
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (channel == null) {
                channel = new NotificationChannel(CHANNEL_ID, DeviceUtils.getAppName(appContext, false), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private static final String CHANNEL_ID = "DATABASE_UPDATE_SERVICE_CHANNEL";

    @Override
    public final ListenableWorker.Result.Success e() {
        WorkerParameters params = this.b;
        int newVersion = params.b.b(0, "sync_database_update_new_version");

        ForegroundSpec foregroundInfo = f();
        ForegroundSetter progressUpdater = params.h;
        UUID uuid = params.a;
        Context appContext = this.a;
        // Moves the work to the foreground before any table is touched.
        progressUpdater.setForeground(appContext, uuid, foregroundInfo);

        // A version below 7 matches neither range. For example, 18 drops all xmltv tables, 12
        // keeps xmltv_url_to_source, and 21 or above drops none.
        if (newVersion >= 7 && newVersion < 21) {
            // try-with-resources closes the database after each block.
            try (SQLiteDatabase db = new ExtendedDatabaseHelper(appContext).getWritableDatabase()) {
                db.execSQL("DROP TABLE IF EXISTS xmltv_url");
                if (newVersion >= 17)
                    db.execSQL("DROP TABLE IF EXISTS xmltv_url_to_source");
                db.execSQL("DROP TABLE IF EXISTS xmltv_channel");
                db.execSQL("DROP TABLE IF EXISTS xmltv_program");
            }
        }
        // This range reaches further: version 22 keeps the xmltv tables but still drops both m3u
        // tables.
        if (newVersion >= 7 && newVersion < 24) {
            try (SQLiteDatabase db = new ExtendedDatabaseHelper(appContext).getWritableDatabase()) {
                db.execSQL("DROP TABLE IF EXISTS m3u_playlist");
                db.execSQL("DROP TABLE IF EXISTS m3u_channel");
            }
        }

        return new ListenableWorker.Result.Success();
    }

    @Override
    public final ForegroundSpec f() {
        Context appContext = this.a;
        NotificationBuilder builder = new NotificationBuilder(appContext, CHANNEL_ID);
        builder.contentTitle = NotificationBuilder.limitLength(DeviceUtils.getAppName(appContext, false));
        String appName = DeviceUtils.getAppName(appContext, false);
        builder.notification.tickerText = NotificationBuilder.limitLength(appName);
        builder.notification.icon = R.mipmap.ic_simple;
        builder.setFlag(2);
        Notification notification = builder.build();

        // The data-sync foreground type exists only from Android Q. Older releases pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return new ForegroundSpec(
                    4, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            return new ForegroundSpec(4, notification, 0);
    }
}
