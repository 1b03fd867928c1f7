package app.playback;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;

/**
 * Asks the controller's source for the stream of one item. execute runs fetch once, without the
 * retries of load, and answers the callback with null itself when the source cannot resolve the
 * item (fetch returns false or throws), so every open gets exactly one answer.
 */
public abstract class StreamLoader extends EpgSource.AsyncLoader<Programme> {
    public final PlaybackController presenter;

    public StreamLoader(PlaybackController presenter) {
        this.presenter = presenter;
    }

    public final void execute(ResultCallback<Programme> callback) {
        boolean started;
        try {
            started = fetch(callback);
        } catch (Exception e) {
            Log.e("th.w", "Error while resolving stream", e);
            started = false;
        }
        if (!started) {
            callback.onResult(null);
        }
    }
}
