/*
 * Wraps one catalog movie record and an EpgSource as an async loader whose fetch asks that
 * source's loadSeries for the record's movieId, passing results to the supplied callback.
 */
package se.elvinix.tvlibrary.core.data;

import app.iptv.model.Movie;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

import app.catalog.provider.MovieRecord;

public final class ImageLoadRequest extends EpgSource.AsyncLoader<Movie> {
    public final EpgSource loader;
    public final MovieRecord movie;

    public ImageLoadRequest(EpgSource loader, MovieRecord movie) {
        this.loader = loader;
        this.movie = movie;
    }

    @Override
    public final boolean fetch(ResultCallback<Movie> callback) {
        return loader.loadSeries(movie.movieId, callback);
    }
}
