/*
 * Handles the reply to a DVR configuration request by parsing it with Gson as a DvrConfigList.
 * When at least one config exists, it asks the server to create a series autorec for eventId under
 * the first config's UUID. The reply to that request goes to a ScheduleUpdateCallback that holds
 * the padding, priority and event details, and that callback finishes the work and reports through
 * callback. A null body, an empty list or any exception reports null instead.
 */
package app.dvr2;

import android.util.Log;

import api.tvheadend.DvrConfig;
import api.tvheadend.DvrConfigList;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

import com.google.gson.Gson;

public final class AutorecCreateCallback implements EpgSource.StatusListener {

    public final TvheadendProvider service;
    public final String eventId;
    public final String title;
    public final String description;
    public final Long startTime;
    public final Long stopTime;
    public final Integer startPadding;
    public final Integer stopPadding;
    public final Integer priority;
    public final ResultCallback callback;

    public AutorecCreateCallback(TvheadendProvider svc, String evtId, String title, String desc,
                                  Long start, Long stop, Integer padStart, Integer padStop,
                                  Integer pri, ResultCallback cb) {
        service = svc;
        eventId = evtId;
        this.title = title;
        description = desc;
        startTime = start;
        stopTime = stop;
        startPadding = padStart;
        stopPadding = padStop;
        priority = pri;
        callback = cb;

    }

    @Override
    public void onStatus(int i, String s) {
        try {
            DvrConfigList list = new Gson().fromJson(s, DvrConfigList.class);
            if (list != null && list.getEntries() != null && !list.getEntries().isEmpty()) {
                // Only the first config entry is used, and its UUID is spliced into the query next
                // to eventId.
                service.requestAsync("dvr/autorec/create_by_series?config_uuid=" + ((DvrConfig) list.getEntries().get(0)).getUuid() + "&event_id=" + eventId, null,
                        new ScheduleUpdateCallback(service, title, description, startTime, stopTime, startPadding, stopPadding, priority, callback));
                // Returning here hands the single onResult call to ScheduleUpdateCallback, so
                // callback is not invoked twice.
                return;
            }
        } catch (Exception ex) {
            Log.e("ti.f", "Unhandled exception when adding schedule details.", ex);
        }
        // Reached for a failed request (null body, which Gson parses to null), an empty or missing
        // entry list, or a thrown exception.
        callback.onResult(null);
    }

}
