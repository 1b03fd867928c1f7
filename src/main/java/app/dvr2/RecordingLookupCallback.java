/*
 * Resolves the recording produced by an earlier request. The reply body is parsed as a UuidHolder
 * and looked up with findRecordingById. If that yields nothing, it falls back to
 * findMatchingRecording on the stored start, stop, title and description. The status code is never
 * consulted.
 */
package app.dvr2;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

import app.iptv.model.RecordingEntry;

import api.tvheadend.UuidHolder;

import com.google.gson.Gson;

public final class RecordingLookupCallback implements EpgSource.StatusListener {

    public final TvheadendProvider service;
    public final ResultCallback callback;
    public final String title;
    public final String description;
    public final Long startTime;
    public final Long stopTime;

    public RecordingLookupCallback(TvheadendProvider svc, ResultCallback cb, String t, String d, Long start, Long stop) {
        service = svc;
        callback = cb;
        title = t;
        description = d;
        startTime = start;
        stopTime = stop;
    }

    @Override
    public void onStatus(int i, String s) {
        String t = title;
        String d = description;
        Long start = startTime;
        Long stop = stopTime;
        EpgSource svc = service;
        RecordingEntry result = null;
        try {
            if (s != null) {
                UuidHolder holder = new Gson().fromJson(s, UuidHolder.class);
                if (holder != null && holder.getUuid() != null) {
                    result = svc.findRecordingById(holder.getUuid());
                }
            }
            // A null body from a failed request and a UUID with no matching recording both take
            // this fallback.
            if (result == null) {
                result = svc.findMatchingRecording(start, stop, t, null, d);
            }
        } catch (Exception ex) {
            // ignore
        }
        // Exceptions are swallowed, so callback always fires exactly once with whatever was found,
        // or null.
        callback.onResult(result);
    }

}
