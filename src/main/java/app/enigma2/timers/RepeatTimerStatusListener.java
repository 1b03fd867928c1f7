package app.enigma2.timers;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.RecordingEntry;

import org.simpleframework.xml.core.Persister;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;

/**
 * The repeat-timer reply listener, the EpgSource.StatusListener use of the merged
 * app.enigma2.timers.ParseRepeatTimerCallback (whose other use is library code):
 *   - owner : Enigma2Source used for lookups
 *   - value : ResultCallback<RecordingEntry> that receives the recording for the
 *             repeat timer id in the reply, or null
 */
public final class RepeatTimerStatusListener
    implements EpgSource.StatusListener {

    private final Object owner;
    private final Object value;

    public RepeatTimerStatusListener(Object owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    /**
     * callback must be non-null. It gets null for a null response, a rejected reply, a missing id
     * or an exception. On success FindRepeatTimerCallback reports it later.
     */
    @Override
    public void onStatus(int status, String response) {
        final Enigma2Source source = (Enigma2Source) owner;
        final ResultCallback<RecordingEntry> callback =
            (ResultCallback<RecordingEntry>) value;

        if (response != null) {

            try {
                // Parse SimpleResult and, if it indicates success, ask for autotimer parsing
                // before resolving the recording for the returned id
                final SimpleResult simpleResult =
                    new Persister(source.format).read(SimpleResult.class, response);
                if (simpleResult != null &&
                    "True".equals(simpleResult.getE2state()) &&
                    simpleResult.getE2id() != null) {
                    final String recordingId = simpleResult.getE2id();
                    // autotimer/parse is requested first, and the recording is looked up only when
                    // that request completes. Its reply body is ignored.
                    final String url = String.format("%s:%d/", source.normalizedUrl, source.flags);
                    final String query = "autotimer/parse";
                    FindRepeatTimerCallback timerCallback = new FindRepeatTimerCallback(source,
                        recordingId, callback);
                    source.fetchAsync(url, query, timerCallback);
                    // The return stops null from being reported before the asynchronous lookup
                    // delivers its result.
                    return;
                }
            } catch (Exception e) {
                Log.e("di.o", "Unhandled exception when parsing repeat timer", e);
            }
        }

        callback.onResult(null);
    }
}
