/*
 * Turns a source's recording timers into Android alarms and into start or stop broadcasts to
 * TaskReceiver. The three instance methods act only on timers whose owner is null or equal to this
 * installation's id. rescheduleAll cancels each timer's current alarm, learning which source it
 * was set under, then walks the timers in start order and, for status 1, deletes finished ones
 * through TimerRepository, starts running ones at once by broadcast, or sets an alarm for future
 * ones. startIfActive and stopIfActive handle one timer and fall back to rescheduleAll.
 */
package app.recording;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.epg2.EpgSource;
import app.settings.TvSettings;
import app.settings2.SettingsStore;
import app.sourcefactory.ChannelKind;
import se.elvinix.tvlibrary.core.data.TaskReceiver;

public final class TimerScheduler {
    private static final String TAG = "ci.d";
    public static final int defaultFlag = 0;
    /**
     * Names TimerRepository uses for the flag and the instance holder.
     */
    public static final int VERSION = defaultFlag;


    /**
     * Nine minutes, 540000 ms; a future timer starting no later than this after the previous
     * future timer's start gets an exact alarm instead of an alarm clock.
     */
    public static final long ALARM_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(9);
    /**
     * Kind 0 sorts timers by start time, then by name, with null starts last.
     */
    public final OrderComparator comparator = new OrderComparator(defaultFlag);

    /**
     * FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists, so the
     * result tells whether an alarm was set with this intent; matching ignores extras, which is
     * why the data URI carries the ids. From Android 12 a mutability flag is required.
     */
    public static boolean cancelAlarm(
            Context context,
            int sourceId,
            Timer timer,
            boolean useScheme
    ) {
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE :
                PendingIntent.FLAG_NO_CREATE;
        PendingIntent p = PendingIntent.getBroadcast(context, 0,
                buildTaskIntent(context, sourceId, timer, useScheme), flag);
        if (p != null) {
            AlarmManager alarmManager = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(p);
            p.cancel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The data URI path is the timer id, followed by / and the source id unless useScheme is set;
     * e.g. timer 42 on source 3 gives path 42/3. Every alarm set here uses the long form, and
     * rescheduleAll tries the short one as a last cancel for timers found under no source.
     */
    public static Intent buildTaskIntent(
            Context context,
            int sourceId,
            Timer timer,
            boolean useScheme
    ) {
        Intent i = new Intent(context, TaskReceiver.class);
        i.putExtra("sync_source_id", sourceId);
        i.putExtra("sync_timer_id", timer.getTimerId());
        if (useScheme) {
            i.setData(Uri.parse("scheme:///" + timer.getTimerId()));
        } else {
            i.setData(Uri.parse("scheme:///" + timer.getTimerId() + "/" + sourceId));
        }
        i.setAction("se.elvinix.intent.TASK_START_RECORDING");
        return i;
    }

    /**
     * Start and stop are unboxed here, so both must be non-null; a timer running now, strictly
     * between them, is started by broadcast, and any other has all alarms rebuilt.
     */
    public final void startIfActive(
            Context context,
            int sourceId,
            List<Timer> timers,
            Timer timer
    ) {
        SettingsStore settings = new TvSettings(context);
        if (timer.getOwner() == null || timer.getOwner().equals(settings.getInstallationId())) {
            if (System.currentTimeMillis() > timer.getStart()
                    && System.currentTimeMillis() < timer.getStop()) {
                context.sendBroadcast(buildTaskIntent(context, sourceId, timer, false));
            } else {
                rescheduleAll(context, sourceId, timers);
            }
        }
    }

    /**
     * Does nothing once stop has passed; a running timer gets a stop broadcast with no data URI,
     * and a future one loses its alarm, with the rest rebuilt only when reschedule is set.
     */
    public final void stopIfActive(
            Context context,
            int sourceId,
            List<Timer> timers,
            Timer timer,
            boolean reschedule
    ) {
        SettingsStore settings = new TvSettings(context);
        if (timer.getOwner() == null || timer.getOwner().equals(settings.getInstallationId())) {
            if (System.currentTimeMillis() < timer.getStop()) {
                if (System.currentTimeMillis() > timer.getStart()) {
                    Intent i = new Intent(context, TaskReceiver.class);
                    i.putExtra("sync_source_id", sourceId);
                    i.putExtra("sync_timer_id", timer.getTimerId());
                    i.setAction("se.elvinix.intent.TASK_STOP_RECORDING");
                    context.sendBroadcast(i);
                } else {
                    cancelAlarm(context, sourceId, timer, false);
                    if (reschedule) {
                        rescheduleAll(context, sourceId, timers);
                    }
                }
            }
        }
    }

    public final void rescheduleAll(
            Context context,
            int sourceId,
            List<Timer> timers
    ) {
        SettingsStore settings = new TvSettings(context);
        List<Timer> scoped = new ArrayList<>();
        for (Timer timer : timers) {
            if (timer.getOwner() == null || timer.getOwner().equals(settings.getInstallationId())) {
                scoped.add(timer);
            }
        }

        // cancelAlarm probes and cancels at once: the first source id whose intent matches claims
        // the timer, so usedSources records where each alarm was registered, and the loop ends
        // early once every timer is claimed.
        List<Timer> unattendedTimers = new ArrayList<>(scoped);
        Map<Timer, Integer> usedSources = new HashMap<>();
        for (int currentSourceId : new TvSettings(context).getSourceIds(true)) {
            if (unattendedTimers.isEmpty()) {
                break;
            }
            Iterator<Timer> iterator = unattendedTimers.iterator();
            while (iterator.hasNext()) {
                Timer timer = iterator.next();
                if (cancelAlarm(context, currentSourceId, timer, false)) {
                    iterator.remove();
                    usedSources.put(timer, currentSourceId);
                }
            }
        }
        // Timers with no alarm under any source get the short-form cancel and are assigned the
        // caller's sourceId.
        for (Timer timer : unattendedTimers) {
            cancelAlarm(context, sourceId, timer, true);
            usedSources.put(timer, sourceId);
        }
        unattendedTimers.clear();

        // Sorting by start lets the window check below compare each timer with the one before it.
        Collections.sort(scoped, comparator);
        // Both hold millisecond times, not request codes: the start of the last timer given an
        // alarm clock, and the latest future start plus the window. E.g. starts at 0, 5 and 12
        // minutes give an alarm clock, then two exact alarms, since 5 is at most 9 and 12 at most
        // 14.
        long requestCodeLastExactAlarm = 0;
        long requestCodeLastAlarmClock = 0;
        for (int i = 0; i < scoped.size(); ++i) {
            Timer timer = scoped.get(i);
            // Timers with any other status stay without an alarm, since all were cancelled above.
            if (timer.getStatus() == 1) {
                Integer currentSourceId = usedSources.get(timer);
                if (currentSourceId == null) {
                    Log.w(TAG, "No source found for timer " + timer.getName());
                } else if (Boolean.FALSE.equals(timer.getEnabled())) {
                    if (System.currentTimeMillis() > timer.getStop()) {
                        EpgSource source = ChannelKind.createRecord(context, new TvSettings(context),
                                null, currentSourceId);
                        TimerRepository timerRepository = new TimerRepository(context, source);
                        timerRepository.deleteTimer(timer.getTimerId());
                    }
                } else if (System.currentTimeMillis() > timer.getStop()) {
                    EpgSource source = ChannelKind.createRecord(context, new TvSettings(context),
                            null, currentSourceId);
                    TimerRepository timerRepository = new TimerRepository(context, source);
                    timerRepository.deleteTimer(timer.getTimerId());
                } else if (System.currentTimeMillis() > timer.getStart()) {
                    context.sendBroadcast(buildTaskIntent(context, currentSourceId, timer, false));
                } else {

                    // Timers starting within the window after an alarm clock get an exact alarm instead.
                    if (timer.getStart() != requestCodeLastExactAlarm
                            && timer.getStart() <= requestCodeLastAlarmClock) {
                        // This holds the trigger time; every PendingIntent here uses request code
                        // 0 and is told apart by its data URI, and FLAG_UPDATE_CURRENT refreshes
                        // the extras of an existing one.
                        long requestCode = timer.getStart();
                        Intent intent = buildTaskIntent(context, currentSourceId, timer, false);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager)
                                context.getSystemService(Context.ALARM_SERVICE);
                        // Before Android 12 no permission check is needed; from 12
                        // canScheduleExactAlarms gates the alarm, and without it the timer is only
                        // logged.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                                || alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setExactAndAllowWhileIdle(
                                    AlarmManager.RTC_WAKEUP, requestCode, pendingIntent);
                        } else {
                            Log.w(TAG, "Permission missing - cannot schedule timer");
                        }
                    } else {
                        long requestCode = timer.getStart();
                        Intent intent = buildTaskIntent(context, currentSourceId, timer, false);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager)
                                context.getSystemService(Context.ALARM_SERVICE);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                                || alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(requestCode, null),
                                    pendingIntent);
                        } else {
                            Log.w(TAG, "Permission missing - cannot schedule timer");
                        }
                        requestCodeLastExactAlarm = timer.getStart();
                    }
                    // Set in both branches, so each future timer's start moves the window on for
                    // the next one.
                    requestCodeLastAlarmClock = (timer.getStart() + ALARM_WINDOW_MILLIS);
                }
            }
        }
    }

    /**
     * Holder.INSTANCE reads SchedulerHolder.INSTANCE, so both give the same instance, created when
     * SchedulerHolder is first initialized.
     */
    public static final class Holder {
        public static final TimerScheduler INSTANCE = SchedulerHolder.INSTANCE;
    }

    public static final class SchedulerHolder {
        public static final TimerScheduler INSTANCE = new TimerScheduler();
    }
}
