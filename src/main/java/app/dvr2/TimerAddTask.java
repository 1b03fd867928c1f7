/*
 * Adds a recording timer using blocking fetchBody calls, and takes one of three paths. If
 * findProgram returns an entry whose enabled flag is false, that entry is re-enabled via
 * idnode/save. Otherwise, a non-null eventId creates an entry from the first DVR config and that
 * event. Otherwise, a channelId together with a name, start and stop creates a manual entry. New
 * entries are looked up by the UUID the server returns, and every other outcome reports null
 * exactly once.
 */
package app.dvr2;

import android.net.Uri;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Locale;

import app.iptv.model.ProgramEntry;

import api.tvheadend.DvrConfig;
import api.tvheadend.DvrConfigList;
import api.tvheadend.UuidValue;

import app.epg2.ResultCallback;

import requests.DvrEntryConf;
import requests.NodeEnableRequest;

import com.google.gson.Gson;

public final class TimerAddTask implements Runnable {

    public final TvheadendProvider service;
    public final String channelId;
    public final String eventId;
    public final Long startTime;
    public final Long stopTime;
    public final ResultCallback callback;
    public final String name;

    public TimerAddTask(TvheadendProvider svc, String chId, String evtId, Long start, Long stop, ResultCallback cb, String name) {
        service = svc;
        channelId = chId;
        eventId = evtId;
        startTime = start;
        stopTime = stop;
        callback = cb;
        this.name = name;
    }

    @Override
    public void run() {
        String chId = channelId;
        String eventId = this.eventId;
        Long start = startTime;
        Long stop = stopTime;
        ResultCallback cb = this.callback;
        TvheadendProvider svc = service;
        UuidValue uv;
        try {
            ProgramEntry entry = svc.findProgram(chId, eventId, start, stop);
            // Boolean.FALSE.equals means an entry whose enabled is null or true is not treated as
            // disabled, so it falls through to the creation paths.
            if (entry != null && Boolean.FALSE.equals(entry.enabled)) {
                NodeEnableRequest builder = new NodeEnableRequest();
                builder.setUuid(entry.id);
                builder.setEnabled(true);
                svc.fetchBody("idnode/save?node=" + new Gson().toJson(builder));
                // The reported entry is a local copy with enabled forced to true; the save's
                // response body is not read.
                cb.onResult(new ProgramEntry(entry.id, entry.scheduleId, entry.channelId, true, entry.repeat, entry.program));
                return;
            } else if (eventId != null) {
                String body = svc.fetchBody("dvr/config/grid");
                DvrConfigList list = new Gson().fromJson(body, DvrConfigList.class);
                // An empty or missing config list skips the return and ends in the null result at
                // the bottom.
                if (list != null && list.getEntries() != null && !list.getEntries().isEmpty()) {
                    body = svc.fetchBody("dvr/entry/create_by_event?config_uuid=" + ((DvrConfig) list.getEntries().get(0)).getUuid() + "&event_id=" + eventId);
                    uv = new Gson().fromJson(body, UuidValue.class);
                    cb.onResult(uv != null && uv.getUuid() != null ? svc.findProgramById(uv.getUuid()) : null);
                    return;
                }
            } else if (chId != null) {
                String t_name = this.name;
                // All three values are required; if any is missing, the task logs and reports
                // null.
                if (t_name == null || start == null || stop == null) {
                    Log.e("ti.f", "Not enough data to add timer");
                } else {
                    LinkedHashMap<String, String> name = new LinkedHashMap<>();
                    // Title and summary maps are keyed by the device locale's three-letter
                    // language code, such as eng, and the summary is always empty.
                    name.put(Locale.getDefault().getISO3Language(), t_name);
                    LinkedHashMap<String, String> summary = new LinkedHashMap<>();
                    summary.put(Locale.getDefault().getISO3Language(), "");
                    DvrEntryConf builder = new DvrEntryConf();
                    // Times are held in milliseconds but sent in seconds, so 1234567000 becomes
                    // 1234567.
                    builder.setStart(start / 1000);
                    builder.setStop(stop / 1000);
                    builder.setChannel(chId);
                    builder.setTitle(name);
                    builder.setDescription(summary);
                    // The conf JSON is URL-encoded before being placed in the query string.
                    String body = svc.fetchBody("dvr/entry/create?conf=" + Uri.encode(new Gson().toJson(builder)));
                    uv = new Gson().fromJson(body, UuidValue.class);
                    cb.onResult(uv != null && uv.getUuid() != null ? svc.findProgramById(uv.getUuid()) : null);
                    return;
                }
            } else {
                Log.e("ti.f", "Not enough data to add timer");
            }
        } catch (Exception ex) {
            // Any thrown error, including a Gson parse failure, falls through to the single null
            // result below.
            Log.e("ti.f", "Unhandled exception when adding timer details.");
        }
        cb.onResult(null);
    }
}
