package app.vod;

import app.playback.PlaybackController;
import app.playback.StreamResultCallback;
import app.requests.HttpRequest;

/**
 * Takes the stream of a movie.
 */
public final class MovieResultCallback extends StreamResultCallback {
    public MovieResultCallback(PlaybackController presenter, HttpRequest request) {
        super(presenter, request);
    }
}
