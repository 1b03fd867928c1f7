/*
 * Sets the watched flag on movie records and movies during a category edit, based on the stored
 * intent's action: "movie_set_watched" sets it to true, and any other action clears it to null.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import app.catalog.provider.MovieRecord;
import app.iptv.model.Movie;
import se.elvinix.tvlibrary.core.data.ContentHelper;

public final class WatchedStateUpdater implements ContentHelper.CategoryEditor {
    public final Intent intent;

    public WatchedStateUpdater(Intent intent) {
        this.intent = intent;
    }

    @Override
    public MovieRecord editMovieRecord(MovieRecord.MovieRecordBuilder builder) {
        // Null rather than false is what clears the flag, for example for any action other than
        // "movie_set_watched".
        builder.watched = "movie_set_watched".equals(intent.getAction()) ? true : null;
        return builder.build();
    }

    @Override
    public Movie editMovie(Movie.Builder builder) {
        // Uses the same rule as for records, so both stores get the same watched value.
        builder.watched = "movie_set_watched".equals(intent.getAction()) ? true : null;
        return builder.build();
    }
}
