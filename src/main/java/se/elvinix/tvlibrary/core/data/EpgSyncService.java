/*
 * Foreground worker that drives a sync: it decodes the request from input data, runs
 * EpgSyncResultTask on its own low-priority thread and blocks on a latch it shares with that task.
 * When a sync_tag is given, it then runs movie and homescreen tasks in turn on the worker thread.
 * Every task gets a CancelHandle, which reports true once WorkManager stops this worker, for
 * example through the cancel button in the notification. For sync_type 1 the running action is
 * kept in preferences during the run and a finish notice follows.
 */
package se.elvinix.tvlibrary.core.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import app.settings2.DeviceUtils;

import app.settings.TvSettings;
import app.crash.CrashlyticsSupport;

import logging.LogHelper;

import se.quanotec.sparkle.R;

import tasks.ChannelProgressThrottle;
import tasks.EpgFinishedBroadcast;
import tasks.EpgMovieSyncTask;
import tasks.EpgSyncResultTask;
import tasks.HomescreenSyncTask;
import tasks.MovieProgressThrottle;
import tasks.SeriesProgressThrottle;

public class EpgSyncService extends Worker {
    /**
     * Builder for the worker's output: whatever it holds when doWork ends becomes the Data of the
     * success result.
     */
    public final Data.Builder resultHolder;
    public final LogHelper logger;

    public EpgSyncService(Context context, WorkerParameters params) {
        super(context, params);
        this.resultHolder = new Data.Builder();
        this.logger = new LogHelper(6);
        // Create a Notification channel
        if (Build.VERSION.SDK_INT >= 26) {
            Context appContext = getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (channel == null) {
                channel = new NotificationChannel(CHANNEL_ID, DeviceUtils.getAppName(appContext, false), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private static final String CHANNEL_ID = "EPG_SYNCHRONIZATION_CHANNEL";

    public long lastRunTime;

    /**
     * Process-wide singleton wrapping a LiveData of timestamps, fed by updateSyncTime.
     */
    public static final class EpgSyncMonitor {
        public final androidx.lifecycle.MutableLiveData<Long> syncTime;

        public EpgSyncMonitor(){
            syncTime = new androidx.lifecycle.MutableLiveData<>();
       }

        public static EpgSyncMonitor instance;
        public static EpgSyncMonitor getInstance() {
            // Double-checked creation: the unlocked check skips synchronization once the instance
            // exists, and the locked recheck stops two threads from each creating one.
            if (instance == null) {
                synchronized (EpgSyncMonitor.class) {
                    if (instance == null) {
                        instance = new EpgSyncMonitor();
                    }
                }
            }
            return instance;
        }

        /**
         * Trigger an update of the sync time
         */
        public final void updateSyncTime() {
            // With observers it posts the current time; without, it posts null to clear a stored
            // time, so a later observer is not handed an old timestamp. postValue delivers later
            // on the main thread, so getValue may still show the previous value.
            if (syncTime.hasActiveObservers())
                syncTime.postValue(System.currentTimeMillis());
            else if (syncTime.getValue() != null)
                syncTime.postValue(null);
        }
    }

    @Override
    public final ListenableWorker.Result.Success doWork() {
        Data input = getInputData();
        int currentAction = input.getInt("sync_type", 0);
        int internal = input.getInt("sync_internal", 0);
        String tag = input.getString("sync_tag");
        Integer sourceId = null;
        // -1 means absent: sourceId stays null unless the input holds another value.
        if (input.getInt("sync_source_id", -1) != -1)
            sourceId = input.getInt("sync_source_id", -1);
        String sourceChannelId = input.getString("sync_source_channel_id");
        Long channelId = null;
        // Read from the raw map, so only a stored Long other than -1 is accepted; a value stored
        // under another type leaves channelId null.
        Object channelIdValue = input.getKeyValueMap().get("sync_channel_id");
        if (channelIdValue instanceof Long && (Long) channelIdValue != -1L)
            channelId = (Long) channelIdValue;
        boolean forceSync = input.getBoolean("sync_force_sync", false);
        boolean clearCache = input.getBoolean("sync_clear_cache", false);

        ForegroundInfo foregroundInfo = getForegroundInfo();
        Context appContext = getApplicationContext();
        setForegroundAsync(foregroundInfo);
        LogHelper logger = this.logger;

        CountDownLatch latch = new CountDownLatch(1);
        TvSettings settings = new TvSettings(appContext);

        // Action 1 records the internal value under epg_running_action for the length of the run;
        // it is removed after the sync, including after failures caught below.
        if (currentAction == 1) {
            SharedPreferences.Editor editor = settings.preferences.edit();
            editor.putInt("epg_running_action", internal);
            editor.apply();
        }

        ArrayList channelGenreIds = new ArrayList<>();

        try {
            // currentAction and internal are each passed twice; channelGenreIds is a list handed
            // to the task and read again after the wait.
            EpgSyncResultTask epgSyncTask = new EpgSyncResultTask(this, appContext, logger, currentAction, internal, forceSync, clearCache, sourceId, sourceChannelId, channelId,
                    new CancelHandle(this), currentAction, channelGenreIds, settings, internal, latch);
            if (tag != null)
                epgSyncTask.progressReporter = new ChannelProgressThrottle(this);
            // The task is a thread, started at minimum priority while this worker waits on the
            // latch instead of running it inline.
            epgSyncTask.setPriority(Thread.MIN_PRIORITY);
            epgSyncTask.setName(EpgSyncService.class.getName());
            epgSyncTask.start();
            // Blocks until the latch reaches zero; an interrupt jumps to the InterruptedException
            // branch and skips the tag-only tasks and the timestamp update.
            latch.await();
            if (tag != null) {
                // Both follow-up tasks get the finished sync task and run one after another on
                // this worker thread.
                EpgMovieSyncTask movieSyncTask = new EpgMovieSyncTask(this, appContext, forceSync, new CancelHandle(this), epgSyncTask, settings);
                movieSyncTask.throttledListener = new MovieProgressThrottle(this);
                movieSyncTask.run();
                HomescreenSyncTask homescreenSyncTask = new HomescreenSyncTask(this, appContext, forceSync, new CancelHandle(this), epgSyncTask, settings, internal);
                homescreenSyncTask.progressListener = new SeriesProgressThrottle(this);
                homescreenSyncTask.run();
            }
            // Only the first element is used, and it must be a Map, or the cast fails into the
            // generic catch, which logs it.
            if (!channelGenreIds.isEmpty())
                epgSyncTask.updateSourceTimestamps((Map) channelGenreIds.get(0));
            }
        catch (InterruptedException ignore) {
            Log.w(EpgSyncService.class.getName(), "Waiting for epg sync interrupted");
        }
        catch (Exception e) {
            logger.error(EpgSyncService.class.getName(), "Error while synchronizing epg", e);
            CrashlyticsSupport.logException("Error while synchronizing epg", e);
        }

        if (currentAction == 1) {
            SharedPreferences.Editor editor = settings.preferences.edit();
            editor.remove("epg_running_action");
            editor.apply();
            if (tag != null) {
                // With a tag, the finish notice is an EpgFinishedBroadcast posted to the main
                // thread 3000 ms later; without one, a TASK_FINISHED_EPG_SYNC broadcast goes to
                // TaskReceiver at once.
                new Handler(Looper.getMainLooper()).postDelayed(new EpgFinishedBroadcast(this, internal, tag), 3000);
            }
            else {
                Intent taskIntent = new Intent(appContext, TaskReceiver.class);
                taskIntent.putExtra("sync_internal", internal);
                taskIntent.putExtra("sync_tag", tag);
                taskIntent.setAction("se.elvinix.intent.TASK_FINISHED_EPG_SYNC");
                appContext.sendBroadcast(taskIntent);
            }
        }

        Data result = this.resultHolder.build();
        return new ListenableWorker.Result.Success(result);
    }

    @Override
    public final ForegroundInfo getForegroundInfo() {
        // Build a notification
        Context appContext = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
        builder.setContentTitle(DeviceUtils.getAppName(appContext, false));
        String appName = DeviceUtils.getAppName(appContext, false);
        builder.setTicker(appName);
        builder.setSmallIcon(R.mipmap.ic_simple);
        builder.setOngoing(true);
        String cancel = appContext.getString(R.string.setup_sync_cancel);

        // The cancel action cancels this work by id, which makes isStopped true, so every
        // CancelHandle given to the tasks reports it.
        builder.addAction(android.R.drawable.ic_delete, cancel, WorkManager.getInstance(appContext).createCancelPendingIntent(getId()));
        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return new ForegroundInfo(
                    2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            return new ForegroundInfo(2, notification, 0);
    }

    /**
     * The sync's cancel check: true once WorkManager stopped this worker.
     */
    public static final class CancelHandle implements app.settings2.Availability {
        public final ListenableWorker owner;

        public CancelHandle(ListenableWorker owner) {
            this.owner = owner;
        }

        @Override
        public boolean isAvailable() {
            return owner.isStopped();
        }
    }
}
