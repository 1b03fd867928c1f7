/*
 * A WorkManager worker that runs in the foreground and drops old tables from the
 * ExtendedDatabaseHelper database according to a version number passed in its input data. The
 * constructor makes sure the notification channel exists before getForegroundInfo builds a
 * notification on it, and doWork promotes itself with that notification before touching the
 * database.
 */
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
import androidx.core.app.NotificationCompat;
import app.contenturi.ExtendedDatabaseHelper;
import androidx.work.ForegroundInfo;

import se.quanotec.sparkle.R;

public class DatabaseUpdateService extends Worker {
    public DatabaseUpdateService(Context context, WorkerParameters params) {
        super(context, params);
        // Create a Notification channel
        if (Build.VERSION.SDK_INT >= 26) {
            Context appContext = getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            // The channel is created once; later workers find it and reuse it, keeping the name
            // given at creation.
            if (channel == null) {
                channel = new NotificationChannel(CHANNEL_ID, DeviceUtils.getAppName(appContext, false), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private static final String CHANNEL_ID = "DATABASE_UPDATE_SERVICE_CHANNEL";

    @Override
    public final ListenableWorker.Result.Success doWork() {
        // A missing value reads as 0, which falls outside both ranges below, so nothing is
        // dropped.
        int newVersion = getInputData().getInt("sync_database_update_new_version", 0);

        ForegroundInfo foregroundInfo = getForegroundInfo();
        Context appContext = getApplicationContext();
        setForegroundAsync(foregroundInfo);

        // Example: 18 drops xmltv_url, xmltv_url_to_source, xmltv_channel and xmltv_program here
        // and both m3u tables below; 22 skips this block and drops only the m3u tables; 24 or more
        // drops nothing.
        if (newVersion >= 7 && newVersion < 21) {
            // try-with-resources closes each database handle when its block ends; the second block
            // opens a fresh one.
            try (SQLiteDatabase db = new ExtendedDatabaseHelper(appContext).getWritableDatabase()) {
                db.execSQL("DROP TABLE IF EXISTS xmltv_url");
                if (newVersion >= 17)
                    db.execSQL("DROP TABLE IF EXISTS xmltv_url_to_source");
                db.execSQL("DROP TABLE IF EXISTS xmltv_channel");
                db.execSQL("DROP TABLE IF EXISTS xmltv_program");
            }
        }
        if (newVersion >= 7 && newVersion < 24) {
            try (SQLiteDatabase db = new ExtendedDatabaseHelper(appContext).getWritableDatabase()) {
                db.execSQL("DROP TABLE IF EXISTS m3u_playlist");
                db.execSQL("DROP TABLE IF EXISTS m3u_channel");
            }
        }

        // Success is returned whichever ranges matched.
        return new ListenableWorker.Result.Success();
    }

    @Override
    public final ForegroundInfo getForegroundInfo() {
        Context appContext = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
        builder.setContentTitle(DeviceUtils.getAppName(appContext, false));
        String appName = DeviceUtils.getAppName(appContext, false);
        builder.setTicker(appName);
        builder.setSmallIcon(R.mipmap.ic_simple);
        builder.setOngoing(true);
        Notification notification = builder.build();

        // Android Q and later get the data-sync foreground service type; older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return new ForegroundInfo(
                    4, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            return new ForegroundInfo(4, notification, 0);
    }
}
