/*
 * Gives the movie-to-category map URI, a clear_cache URI under it, and a builder that narrows the
 * map URI with movie_category_id, movie_id and sort parameters. Each parameter is added only when
 * its argument is non-null, so with all three null the builder returns the plain map URI.
 */
package app.contenturi;

import android.net.Uri;

import app.epg.MultiAdapter;

public final class MovieToCategoryContract {
    public static final Uri movieToCategoryUri = MultiAdapter.buildUri(
            "content://", "se.quanotec.sparkle.extended", "/movie_to_movie_category");
    public static final Uri clearCacheUri = MultiAdapter.buildUri(
            "content://", "se.quanotec.sparkle.extended",
            "/movie_to_movie_category/clear_cache");

    public static Uri buildMovieToCategoryUri(final Long categoryId, final Long movieId,
            final Integer sort) {
        Uri.Builder uriBuilder = movieToCategoryUri.buildUpon();
        if (categoryId != null)
            uriBuilder.appendQueryParameter("movie_category_id", String.valueOf(categoryId));
        if (movieId != null)
            uriBuilder.appendQueryParameter("movie_id", String.valueOf(movieId));
        if (sort != null)
            uriBuilder.appendQueryParameter("sort", String.valueOf(sort));
        return uriBuilder.build();
    }
}
