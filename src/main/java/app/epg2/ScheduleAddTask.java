/*
 * Adds a timer schedule through ScheduleManager, then reports the recording that matches it. run
 * builds a TimerSchedule from the task's fields and hands it to addSchedule, taking margins from
 * the provider's DVR settings when the task leaves them null. Whatever happens there, it then asks
 * the backend for the matching RecordingEntry and passes it, possibly null, to the ResultCallback.
 * The callback therefore runs even when adding failed.
 */
package app.epg2;

import android.util.Log;

import app.iptv.model.RecordingEntry;
import app.recording.ScheduleManager;
import app.recording.TimerSchedule;

public final class ScheduleAddTask implements Runnable {
    public final ScheduleBackend service;

    public final String scheduleId;
    public final String channelId;
    public final Long startTime;
    public final Long endTime;
    public final Long recurrenceStart;
    public final Long recurrenceEnd;
    public final String title;
    public final Integer season;
    public final Integer episode;
    public final Integer episodeCount;
    public final String[] categories;
    public final String channelKey;
    public final String summary;
    public final String subtitle;
    public final ResultCallback callback;

    public ScheduleAddTask(
            ScheduleBackend service,
            String scheduleId,
            Long startTime,
            Long endTime,
            Long recurrenceStart,
            Long recurrenceEnd,
            String channelId,
            String channelKey,
            String title,
            Integer season,
            Integer episode,
            Integer episodeCount,
            String[] categories,
            String subtitle,
            String summary,
            ResultCallback callback
    ) {
        this.service = service;
        this.scheduleId = scheduleId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.recurrenceStart = recurrenceStart;
        this.recurrenceEnd = recurrenceEnd;
        this.channelId = channelId;
        this.channelKey = channelKey;
        this.title = title;
        this.season = season;
        this.episode = episode;
        this.episodeCount = episodeCount;
        this.categories = categories;
        this.subtitle = subtitle;
        this.summary = summary;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The backend's provider id selects which provider's DVR margin settings serve as defaults
        // below.
        int providerId = service.providerId;

        try {
            // Start and duration are only set when no schedule id is given
            Long scheduleStartTime = null;
            Long duration = null;
            // With a schedule id, start and duration stay null. Without one, both times must be
            // set, or unboxing throws and the add is only logged. For example, start 1000 and end
            // 4600 give duration 3600.
            if (scheduleId == null) {
                duration = endTime - startTime;
                scheduleStartTime = startTime;
            }
            Long recurrenceFirst = null;
            Long recurrenceLast = null;
            // Both bounds must be present or neither is stored; the last occurrence is one below
            // recurrenceEnd, so an end of 2000 stores 1999.
            if (recurrenceStart != null && recurrenceEnd != null) {
                recurrenceFirst = recurrenceStart;
                recurrenceLast = recurrenceEnd - 1;
            }

            // The season field supplies the pre-margin. When it is null, the provider's DVR start
            // setting is read, passing 0 as the second argument.
            Integer preMarginMillis = season;
            if (preMarginMillis == null) {
                preMarginMillis = service.getSettings().getDvrStartTime(providerId, 0);
            }

            // The episode field supplies the post-margin in the same way, falling back to the DVR
            // stop setting.
            Integer postMarginMillis = episode;
            if (postMarginMillis == null) {
                postMarginMillis = service.getSettings().getDvrStopTime(providerId, 0);
            }

            new ScheduleManager(service.getContext(), service).addSchedule(
                    new TimerSchedule(
                            null,
                            null,
                            channelId,
                            channelKey,
                            title,
                            scheduleStartTime,
                            duration,
                            preMarginMillis,
                            postMarginMillis,
                            episodeCount,
                            categories,
                            subtitle,
                            summary,
                            recurrenceFirst,
                            recurrenceLast
                    )
            );
        }
        catch (Exception e) {
            Log.e("wh.e", "Unhandled exception when adding schedule data", e);
        }

        RecordingEntry entry = null;
        try {
            // The lookup follows the same rule as the add: times are passed only when there is no
            // schedule id, and the fourth criterion is always null.
            Long recordingStartTime = scheduleId == null ? startTime : null;
            Long recordingEndTime = scheduleId == null ? endTime : null;
            entry = service.findMatchingRecording(recordingStartTime, recordingEndTime, channelId, null, channelKey);
        }
        catch (Exception e) {
            // A failed lookup reports a null entry
        }
        callback.onResult(entry);
    }
}
