package se.elvinix.tvlibrary.core.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.catalog.provider.Reminder;
import app.settings.TvSettings;
import se.elvinix.tvlibrary.core.common.MonitorService;
import se.elvinix.tvlibrary.core.player.DvrRecordingService;
import se.elvinix.tvlibrary.core.ui.ReminderDialog;

/**
 * Receives the se.elvinix.intent.TASK_* broadcasts of the app. Sync and recording tasks are
 * enqueued as WorkManager work, with the intent's sync_* extras as input data and its sync_tag as
 * work tag; reminders are set as alarms.
 */
public class TaskReceiver extends BroadcastReceiver {
    public static final String PREFIX = "se.elvinix.intent.";

    /**
     * The worker that each task action enqueues.
     */
    public static final HashMap<String, Class<? extends ListenableWorker>> tasks = new HashMap<>();

    /**
     * Wake locks held while a recording runs, by source id and timer id.
     */
    public static final HashMap<String, PowerManager.WakeLock> wakeLocks = new HashMap<>();

    /**
     * The application (one run of the app) that has enqueued a DVR sync.
     */
    public static Context dvrSyncStartedFor;

    static {
        tasks.put(PREFIX + "TASK_START_EPG_SYNC", EpgSyncService.class);
        tasks.put(PREFIX + "TASK_START_CHANNEL_SYNC", EpgSyncService.class);
        tasks.put(PREFIX + "TASK_START_CHANNEL_FULL_SYNC", EpgSyncService.class);
        tasks.put(PREFIX + "TASK_START_CATEGORIES_SYNC", EpgSyncService.class);
        tasks.put(PREFIX + "TASK_START_DVR_SYNC", DvrSyncService.class);
        tasks.put(PREFIX + "TASK_START_HOMESCREEN_SYNC", HomeScreenSyncService.class);
        tasks.put(PREFIX + "TASK_START_MOVIE_SYNC", MovieSyncService.class);
        tasks.put(PREFIX + "TASK_START_SERIES_SYNC", SeriesSyncService.class);
        tasks.put(PREFIX + "TASK_SCHEDULE_TIMERS", RescheduleTimersService.class);
        tasks.put(PREFIX + "TASK_START_RECORDING", DvrRecordingService.class);
        tasks.put(PREFIX + "TASK_START_DATABASE_UPDATE", DatabaseUpdateService.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null || !action.startsWith(PREFIX))
            return;
        switch (action.substring(PREFIX.length())) {
            case "TASK_START_EPG_SYNC":
                enqueue(context, intent, 1, ExistingWorkPolicy.APPEND_OR_REPLACE);
                break;
            case "TASK_START_CHANNEL_SYNC":
                enqueue(context, intent, 2, ExistingWorkPolicy.APPEND_OR_REPLACE);
                break;
            case "TASK_START_CHANNEL_FULL_SYNC":
                enqueue(context, intent, 3, ExistingWorkPolicy.APPEND_OR_REPLACE);
                break;
            case "TASK_START_CATEGORIES_SYNC":
                enqueue(context, intent, 4, ExistingWorkPolicy.APPEND_OR_REPLACE);
                break;
            case "TASK_START_DVR_SYNC":
                // Only a change of timers or schedules sends sync_override_start; the other
                // requests (boot, setup, and DvrSyncTask's when it finishes) are taken by a DVR
                // sync already started in this run of the app.
                if (!intent.hasExtra("sync_override_start") && dvrSyncStartedFor == context.getApplicationContext())
                    break;
            case "TASK_START_HOMESCREEN_SYNC":
                // A sync still running or queued takes the request.
                enqueue(context, intent, null, ExistingWorkPolicy.KEEP);
                break;
            case "TASK_START_MOVIE_SYNC":
            case "TASK_START_SERIES_SYNC":
            case "TASK_SCHEDULE_TIMERS":
            case "TASK_START_DATABASE_UPDATE":
                enqueue(context, intent, null, ExistingWorkPolicy.APPEND_OR_REPLACE);
                break;
            case "TASK_SCHEDULE_EPG_SYNC":
                scheduleEpgSync(context, intent.getIntExtra("sync_internal", 0), true);
                break;
            case "TASK_UPDATE_SYNC":
                scheduleEpgSync(context, intent.getIntExtra("sync_internal", 0), false);
                break;
            case "TASK_FINISHED_EPG_SYNC": {
                EpgSyncService.EpgSyncMonitor.getInstance().updateSyncTime();
                // The guide changed: the DVR rows and the home screen follow it.
                Intent dvr = new Intent(context, TaskReceiver.class);
                dvr.putExtra("sync_internal", intent.getIntExtra("sync_internal", 0));
                dvr.setAction(PREFIX + "TASK_START_DVR_SYNC");
                enqueue(context, dvr, null, ExistingWorkPolicy.KEEP);
                Intent homescreen = new Intent(context, TaskReceiver.class);
                homescreen.putExtra("sync_internal", intent.getIntExtra("sync_internal", 0));
                homescreen.setAction(PREFIX + "TASK_START_HOMESCREEN_SYNC");
                enqueue(context, homescreen, null, ExistingWorkPolicy.KEEP);
                break;
            }
            case "TASK_START_RECORDING": {
                String key = recordingKey(intent);
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sparkle:" + key);
                    wakeLock.acquire(TimeUnit.HOURS.toMillis(12));
                    synchronized (wakeLocks) {
                        PowerManager.WakeLock old = wakeLocks.put(key, wakeLock);
                        if (old != null && old.isHeld())
                            old.release();
                    }
                }
                enqueue(context, intent, null, ExistingWorkPolicy.KEEP);
                break;
            }
            case "TASK_STOP_RECORDING":
                WorkManager.getInstance(context).cancelUniqueWork(workName(PREFIX + "TASK_START_RECORDING", intent));
                releaseWakeLock(recordingKey(intent));
                break;
            case "TASK_FINISHED_RECORDING": {
                releaseWakeLock(recordingKey(intent));
                Intent dvr = new Intent(context, TaskReceiver.class);
                dvr.setAction(PREFIX + "TASK_START_DVR_SYNC");
                enqueue(context, dvr, null, ExistingWorkPolicy.KEEP);
                break;
            }
            case "TASK_SCHEDULE_REMINDERS":
                for (Reminder reminder : new TvSettings(context).getReminders())
                    setReminderAlarm(context, reminder);
                break;
            case "TASK_SCHEDULE_REMINDER": {
                Reminder reminder = findReminder(context, intent.getStringExtra("sync_reminder_id"));
                if (reminder != null)
                    setReminderAlarm(context, reminder);
                break;
            }
            case "TASK_CANCEL_REMINDER": {
                String reminderId = intent.getStringExtra("sync_reminder_id");
                if (reminderId != null) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pendingIntent = reminderIntent(context, reminderId, null, PendingIntent.FLAG_NO_CREATE);
                    if (alarmManager != null && pendingIntent != null) {
                        alarmManager.cancel(pendingIntent);
                        pendingIntent.cancel();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Enqueues the action's worker as unique work (see workName), with
     * every sync_* extra as input data, sync_type when given, and sync_tag as tag.
     */
    public static void enqueue(Context context, Intent intent, Integer syncType, ExistingWorkPolicy policy) {
        Class<? extends ListenableWorker> worker = tasks.get(intent.getAction());
        if (worker == null)
            return;
        if (worker == DvrSyncService.class)
            dvrSyncStartedFor = context.getApplicationContext();
        Data.Builder data = new Data.Builder();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (key.startsWith("sync_") && value != null && !(value instanceof Bundle))
                    data.put(key, value);
            }
        }
        if (syncType != null)
            data.putInt("sync_type", syncType);
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(worker).setInputData(data.build());
        String tag = intent.getStringExtra("sync_tag");
        if (tag != null)
            request.addTag(tag);
        WorkManager.getInstance(context).enqueueUniqueWork(workName(intent.getAction(), intent), policy, request.build());
    }

    /**
     * One chain per worker (the EPG, channel and category syncs share one), one per recording.
     */
    public static String workName(String action, Intent intent) {
        if ((PREFIX + "TASK_START_RECORDING").equals(action))
            return action + ":" + recordingKey(intent);
        return tasks.get(action).getName();
    }

    public static String recordingKey(Intent intent) {
        return intent.getIntExtra("sync_source_id", -1) + "/" + intent.getStringExtra("sync_timer_id");
    }

    public static void releaseWakeLock(String key) {
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.remove(key);
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        }
    }

    /**
     * Periodic EPG sync at the user's synchronization interval; an interval of 0 turns it off.
     * replace restarts the period (the interval changed), otherwise a scheduled sync is kept.
     */
    public static void scheduleEpgSync(Context context, int internal, boolean replace) {
        WorkManager workManager = WorkManager.getInstance(context);
        String name = PREFIX + "TASK_SCHEDULE_EPG_SYNC";
        long interval = new TvSettings(context).getSynchronizationInterval(TimeUnit.DAYS.toMillis(1));
        if (interval <= 0) {
            workManager.cancelUniqueWork(name);
            return;
        }
        Data data = new Data.Builder().putInt("sync_type", 1).putInt("sync_internal", internal).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(EpgSyncService.class, interval, TimeUnit.MILLISECONDS)
                .setInputData(data).setInitialDelay(interval, TimeUnit.MILLISECONDS).build();
        workManager.enqueueUniquePeriodicWork(name, replace ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static Reminder findReminder(Context context, String reminderId) {
        if (reminderId != null) {
            for (Reminder reminder : new TvSettings(context).getReminders())
                if (reminderId.equals(reminder.getReminderId()))
                    return reminder;
        }
        return null;
    }

    public static PendingIntent reminderIntent(Context context, String reminderId, Reminder reminder, int flags) {
        Intent intent = new Intent(context, ReminderDialog.class);
        intent.setAction(PREFIX + "TASK_SCHEDULE_REMINDER");
        intent.setData(android.net.Uri.parse("scheme:///" + reminderId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (reminder != null) {
            intent.putExtra("sync_reminder_id", reminderId);
            if (reminder.getChannelId() != null)
                intent.putExtra("sync_channel_id", reminder.getChannelId().longValue());
            intent.putExtra("dialog_title", reminder.getName());
            intent.putExtra("dialog_description", reminder.getChannelName());
        }
        return PendingIntent.getActivity(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows the reminder dialog at the program's start; a reminder whose start has passed is
     * not set.
     */
    public static void setReminderAlarm(Context context, Reminder reminder) {
        Long start = reminder.getStart();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (start == null || start < System.currentTimeMillis() || alarmManager == null)
            return;
        PendingIntent pendingIntent = reminderIntent(context, reminder.getReminderId(), reminder, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pendingIntent);
        else
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pendingIntent);
    }

    /**
     * Stores the start-on-boot option and starts or stops the monitor with it.
     */
    public static void setStartOnBoot(Context context, boolean startOnBoot) {
        SharedPreferences.Editor editor = new TvSettings(context).preferences.edit();
        editor.putBoolean("start_on_boot", startOnBoot);
        editor.apply();
        sendMonitorAction(context, startOnBoot);
    }

    /**
     * Starts the MonitorService worker (once), or stops it.
     */
    public static void sendMonitorAction(Context context, boolean start) {
        String name = MonitorService.class.getName();
        if (start)
            WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(MonitorService.class).build());
        else
            WorkManager.getInstance(context).cancelUniqueWork(name);
    }
}
