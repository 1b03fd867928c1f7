package app.enigma2.timers;

import android.net.Uri;
import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.RecordingEntry;

import extractor.Extractor;
import extractor.ExtractorFactory;

import java.util.Map;

import media.MediaItem;

import org.simpleframework.xml.core.Persister;

import progressive.ProgressiveExtractor;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;

/**
 * Callback with two uses:
 * - EpgSource.StatusListener:
 *   - owner : Enigma2Source used for lookups
 *   - value : ResultCallback<RecordingEntry> that receives the recording for the
 *             repeat timer id in the reply, or null
 * - ExtractorFactory:
 *   - owner : media source factory whose field "c" decides which extractor is used
 *   - value : MediaItem for which the extractor is created
 */
public final class ParseRepeatTimerCallback
    implements EpgSource.StatusListener,
    ExtractorFactory {

    private final Object owner;
    private final Object value;

    public ParseRepeatTimerCallback(Object owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    /* Create extractors for this source item */
    @Override
    public Extractor[] createExtractors(Uri uri, Map headers) {
        // This always returns exactly one extractor; uri and headers are not used.
        androidx.media3.exoplayer.source.d_2 sourceFactory = (androidx.media3.exoplayer.source.d_2) owner;
        MediaItem mediaItem =
            (MediaItem) value;
        Extractor extractor;
        if (sourceFactory.c.e(mediaItem)) {
            extractor = new ProgressiveExtractor(sourceFactory.c.b(mediaItem), null);
        } else {
            extractor = new androidx.media3.exoplayer.source.d_2.b_2(mediaItem);
        }
        return new Extractor[]{
                extractor
        };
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
                    final String url = String.format("%s:%d/", source.host, source.port);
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
