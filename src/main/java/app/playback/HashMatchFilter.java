package app.playback;

import app.catalog.provider.MovieRecord;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.requests.HttpRequest;

/**
 * Resolves the stream of a movie from its source id and url.
 */
public final class HashMatchFilter extends StreamLoader {
    public final MovieRecord movie;
    public final HttpRequest request;

    public HashMatchFilter(PlaybackController presenter, MovieRecord movie, HttpRequest request) {
        super(presenter);
        this.movie = movie;
        this.request = request;
    }

    @Override
    public final boolean fetch(ResultCallback<Programme> callback) {
        return presenter.mediaClient.loadChannelStreams(movie.movieId, movie.url, callback);
    }
}
