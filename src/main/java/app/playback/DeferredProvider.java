package app.playback;

import app.requests.HttpRequest;

/**
 * Takes the stream of an episode.
 */
public final class DeferredProvider extends StreamResultCallback {
    public DeferredProvider(PlaybackController presenter, HttpRequest request) {
        super(presenter, request);
    }
}
