/*
 * Finishes a schedule by finding the recording it produced and, where padding or priority were
 * given, saving them onto it. The reply body is read as a UuidValue and looked up by id. If that
 * fails, it falls back to a match on start, stop, title and description. When any of the three
 * extras is set, an idnode/save request is sent and ChannelSortCallback delivers the entry to
 * callback. Otherwise, or on any exception, the entry, possibly null, is delivered directly.
 */
package app.dvr2;

import android.util.Log;

import app.epg.ChannelSortCallback;

import java.util.concurrent.TimeUnit;

import app.iptv.model.RecordingEntry;

import api.tvheadend.UuidValue;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

import requests.AutorecUpdate;

import com.google.gson.Gson;

public final class ScheduleUpdateCallback implements EpgSource.StatusListener {

    public final TvheadendProvider service;
    public final String title;
    public final String description;
    public final Long startTime;
    public final Long stopTime;
    public final Integer startPadding;
    public final Integer stopPadding;
    public final Integer priority;
    public final ResultCallback callback;

    public ScheduleUpdateCallback(TvheadendProvider svc, String title, String description, Long start, Long stop, Integer startPadding, Integer stopPadding, Integer priority, ResultCallback cb) {
        service = svc;
        this.title = title;
        this.description = description;
        startTime = start;
        stopTime = stop;
        this.startPadding = startPadding;
        this.stopPadding = stopPadding;
        this.priority = priority;
        callback = cb;
    }

    @Override
    public void onStatus(int i, String uuid) {
        String title = this.title;
        String desc = this.description;
        Long start = startTime;
        Long stop = stopTime;
        TvheadendProvider svc = service;
        ResultCallback cb = callback;
        RecordingEntry entry = null;
        try {
            if (uuid != null) {
                UuidValue uv = new Gson().fromJson(uuid, UuidValue.class);
                entry = uv != null && uv.getUuid() != null ? svc.findRecordingById(uv.getUuid()) : null;
            }
            if (entry == null) {
                entry = svc.findMatchingRecording(start, stop, title, null, desc);
            }
            if (entry != null && entry.id != null) {
                Integer startPadding = this.startPadding;
                Integer stopPadding = this.stopPadding;
                Integer priority = this.priority;
                // With all three null there is nothing to save, so no extra request is made.
                if (startPadding != null || stopPadding != null || priority != null) {
                    AutorecUpdate builder = new AutorecUpdate();
                    builder.setUuid(entry.id);
                    // priority is mapped through toWeekdays into the weekdays field, even when
                    // priority itself is null.
                    builder.setWeekdays(TvheadendProvider.toWeekdays(priority));
                    // Paddings arrive in milliseconds and are sent as whole minutes, truncated:
                    // 90000 becomes 1 and 59999 becomes 0.
                    builder.setStartExtra(startPadding != null ? (int) TimeUnit.MILLISECONDS.toMinutes(startPadding) : null);
                    builder.setStopExtra(stopPadding != null ? (int) TimeUnit.MILLISECONDS.toMinutes(stopPadding) : null);
                    svc.requestAsync("idnode/save?node=" + new Gson().toJson(builder), null, new ChannelSortCallback(cb, entry));
                    // Returning prevents a second onResult; ChannelSortCallback reports the entry
                    // instead.
                    return;
                }
            }
        } catch (Exception ex) {
            Log.e("ti.f", "Unhandled exception when updating schedule details", ex);
        }
        cb.onResult(entry);
    }

}
