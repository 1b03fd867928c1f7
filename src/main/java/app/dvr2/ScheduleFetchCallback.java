/*
 * Ignores both the status code and the body of the reply it receives. It then looks up the
 * recording for the stored eventId and passes it to the SetupObserver, or null if the lookup fails
 * or throws.
 */
package app.dvr2;

import app.ui.SetupObserver;

import app.iptv.model.RecordingEntry;

import app.epg2.EpgSource;

public final class ScheduleFetchCallback implements EpgSource.StatusListener {

    public final TvheadendProvider service;
    public final SetupObserver callback;
    public final String eventId;

    public ScheduleFetchCallback(TvheadendProvider svc, SetupObserver callback, String eventId) {
        this.service = svc;
        this.callback = callback;
        this.eventId = eventId;
    }

    @Override
    public void onStatus(int i, String s) {
        EpgSource svc = service;
        RecordingEntry entry = null;
        try {
            entry = svc.findRecordingById(eventId);
        } catch (Exception ignored) {
        }
        callback.onResult(entry);
    }

}
