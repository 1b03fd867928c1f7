package app.enigma2.timers;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.RecordingEntry;

import org.simpleframework.xml.core.Persister;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;

/**
 * Status listener used after adding a timer.
 *
 *  - source     : Enigma2Source used to resolve the resulting recording after a successful add
 *  - begin, end : Long times (millis since epoch) used in the add request
 *  - channelRef, eventId, name : Strings used in the add request
 *  - callback   : ResultCallback<RecordingEntry> notified with the resulting entry (may be null)
 *
 * Behavior when onStatus(...) is invoked:
 *  1) If response is null, does nothing.
 *  2) Otherwise parses response into SimpleResult, and if the state is "True",
 *     resolves the matching RecordingEntry via findMatchingRecording.
 *  3) Notifies callback with the resulting RecordingEntry; on any exception it
 *     is still called but with null.
 */
public final class AddTimerCallback implements EpgSource.StatusListener {


    private final Enigma2Source source;
    private final Long begin;
    private final Long end;
    private final String channelRef;
    private final String eventId;
    private final String name;
    private final ResultCallback<RecordingEntry> callback;

    public AddTimerCallback(
            Enigma2Source source,
            Long begin,
            Long end,
            String channelRef,
            String eventId,
            String name,
            ResultCallback<RecordingEntry> callback) {
        this.source = source;
        this.channelRef = channelRef;
        this.eventId = eventId;
        this.name = name;
        this.begin = begin;
        this.end = end;
        this.callback = callback;
    }

    /**
     * A null response returns without calling callback, so nothing is reported in that case. Every
     * other path calls a non-null callback once.
     */
    @Override
    public void onStatus(int status, String response) {
        final String channelRef = this.channelRef;
        final String eventId = this.eventId;
        final String name = this.name;
        final Long begin = this.begin;
        final Long end = this.end;
        final ResultCallback<RecordingEntry> callback = this.callback;
        final Enigma2Source source = this.source;

        // Bail out immediately if there is no response body to parse
        if (response == null) {
            return;
        }

        RecordingEntry recordingEntry = null;

        try {
            // Parse Enigma2 reply and only resolve a RecordingEntry on success
            SimpleResult simpleResult =
                    new Persister(source.format).read(SimpleResult.class, response);
            // Only an exact "True" counts. A null state gives false rather than throwing, because
            // equals is called on the literal.
            boolean success = false;
            if (simpleResult != null)
                success = "True".equals(simpleResult.getE2state());
            if (success) {
                // The lookup uses the values sent in the add request, not an id from the reply. If
                // the lookup throws, null is reported.
                recordingEntry =
                        source.findMatchingRecording(
                                begin,
                                end,
                                channelRef,
                                eventId,
                                name);
            }

        } catch (Exception e) {
            // Swallow all errors and report null to callback
        }

        if (callback != null)
            callback.onResult(recordingEntry);
    }
}
