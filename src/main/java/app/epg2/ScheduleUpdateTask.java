/*
 * Finds a stored timer schedule by id, rewrites its margins, weekday mask and optionally its
 * timing, then saves it through ScheduleManager. The SetupObserver is called only when a schedule
 * with that id exists. It receives the RecordingEntry looked up after a successful update, or null
 * when the update returned nothing or the lookup failed.
 */
package app.epg2;

import android.util.Log;

import app.iptv.model.RecordingEntry;
import app.recording.ScheduleManager;
import app.recording.TimerSchedule;
import app.ui.SetupObserver;

import java.io.IOException;

public final class ScheduleUpdateTask implements Runnable {
    public final ScheduleBackend service;

    public final String scheduleId;
    public final Integer season;
    public final Integer episode;
    public final Integer episodeCount;
    public final Long startTime;
    public final Long endTime;
    public final SetupObserver callback;

    public ScheduleUpdateTask(
            ScheduleBackend service,
            String scheduleId,
            Integer season,
            Integer episode,
            Integer episodeCount,
            Long startTime,
            Long endTime,
            SetupObserver callback
    ) {
        this.service = service;
        this.scheduleId = scheduleId;
        this.season = season;
        this.episode = episode;
        this.episodeCount = episodeCount;
        this.startTime = startTime;
        this.endTime = endTime;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            ScheduleManager manager = new ScheduleManager(service.getContext(), service);

            TimerSchedule schedule = null;
            boolean updated = false;
            // The scan and the update run under the lock. The lookup and callback run after it is released.
            synchronized (ScheduleManager.lock) {
                try {
                    for (TimerSchedule timerSchedule : manager.loadSchedules()) {
                        // The first schedule whose id equals scheduleId is used. A load
                        // IOException is logged and leaves schedule null, so no callback follows.
                        if (timerSchedule.getScheduleId().equals(scheduleId)) {
                            schedule = timerSchedule;
                            break;
                        }
                    }
                }
                catch (IOException e) {
                    Log.e("ci.f", "Error while getting schedule", e);
                }

            if (schedule != null) {
                TimerSchedule.TimerScheduleBuilder builder = TimerSchedule.toBuilder(schedule);
                // These three fields are assigned unconditionally, so a null argument replaces the
                // stored value with null. season maps to the pre-margin, episode to the
                // post-margin and episodeCount to the weekday mask.
                builder.preMargin = season;
                builder.postMargin = episode;
                builder.weekdayMask = episodeCount;

                // Timing changes only when both ends are given; for example, start 5000 and end
                // 8600 store duration 3600.
                if (startTime != null && endTime != null) {
                    builder.startTime = startTime;
                    builder.duration = endTime - startTime;
                }

                // A null result from updateSchedule counts as not updated, which later skips the
                // recording lookup.
                updated = manager.updateSchedule(builder.build()) != null;
            }
            }

            // Without a match the observer is never called, and any other exception is logged by
            // the outer handler.
            if (schedule != null) {
                RecordingEntry entry = null;
                if (updated) {
                    try {
                        entry = service.findRecordingById(scheduleId);
                    }
                    catch (Exception e) {
                        // A failed lookup reports a null entry
                    }
                }
                callback.onResult(entry);
            }
        }
        catch (Exception e) {
            Log.e("wh.e", "Unhandled exception when adding schedule data", e);
        }
    }
}
