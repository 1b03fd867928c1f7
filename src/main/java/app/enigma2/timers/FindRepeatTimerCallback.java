package app.enigma2.timers;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.RecordingEntry;

/**
 * Status listener that looks up the recording of a repeat timer.
 *
 * - source     : Enigma2Source used for the lookup
 * - recordingId: String repeat timer id used to find the RecordingEntry
 * - callback   : ResultCallback<RecordingEntry> that receives the found recording
 *                (or null); may itself be null
 */
public final class FindRepeatTimerCallback implements EpgSource.StatusListener {


    private final Enigma2Source source;
    private final String recordingId;
    private final ResultCallback<RecordingEntry> callback;

    public FindRepeatTimerCallback(Enigma2Source source,
                                   String recordingId,
                                   ResultCallback<RecordingEntry> callback) {
        this.source = source;
        this.recordingId = recordingId;
        this.callback = callback;
    }


    /**
     * status and response are ignored; this listener only orders the lookup after the request
     * completes. A failed lookup is logged and reported as null.
     */
    @Override
    public void onStatus(int status, String response) {
        final String recordingId = this.recordingId;
        final Enigma2Source source = this.source;
        final ResultCallback<RecordingEntry> callback = this.callback;
        RecordingEntry recording = null;
        try {
            recording = source.findRecordingById(recordingId);
        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when finding repeat timer", e);
        }

        if (callback != null)
            callback.onResult(recording);
    }
}
