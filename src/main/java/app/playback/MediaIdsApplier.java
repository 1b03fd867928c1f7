/*
 * Writes one fixed runtime and playback position into a movie record builder or a movie builder
 * for ContentHelper, then returns the built object.
 */
package app.playback;

import app.catalog.provider.MovieRecord;
import app.iptv.model.Movie;
import se.elvinix.tvlibrary.core.data.ContentHelper;

public final class MediaIdsApplier implements ContentHelper.CategoryEditor {

    public final Integer numberValue;
    public final Long timestampValue;
    public MediaIdsApplier(Integer numberValue, Long timestampValue) {
        this.numberValue = numberValue;
        this.timestampValue = timestampValue;
    }

    @Override
    public final MovieRecord editMovieRecord(MovieRecord.MovieRecordBuilder builder) {
        // The same two values go to both builder kinds, so records and movies edited by one
        // instance get the same runtime and position.
        builder.runtime = numberValue;
        builder.playbackPosition = timestampValue;

        return builder.build();
    }

    @Override
    public final Movie editMovie(Movie.Builder builder) {
        builder.runtime = numberValue;
        builder.playbackPosition = timestampValue;

        return builder.build();
    }
}
