/*
 * Holds one movie row as an immutable object, with a mutable builder for creating or editing one,
 * a conversion into ContentValues, and the ORDER BY clause for movie queries. Editing a record
 * means toBuilder, changing fields, then build, each of which copies fields one to one. Array
 * fields are written to the database as comma-joined strings, and CategoryLink splits such a
 * string back into an array. The builder starts rowId at -1, which toContentValues treats as a
 * record with no row ID.
 */
package app.catalog.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.settings.TvSettings;
import app.settings2.SettingsStore;

import java.util.Arrays;
import java.util.Objects;

/**
 * A class used as data objects on movie table.
 */
public final class MovieRecord {

    /**
     * The build-in _ID column contains the row ID.
     */
    public final Long rowId;
    public final String movieId;
    public final String[] categories;
    public final Integer page;
    public final Long sourceId;
    public final String title;
    public final String description;
    public final String[] genres;
    public final Integer runtime;
    public final String country;
    public final String releaseYear;
    public final String backgroundImage;
    public final String image;
    public final String[] directors;
    public final String[] actors;
    public final String reviewRating;
    public final String trailer;
    public final String url;
    public final String[] flags;
    public final Integer tmdbId;
    public final Long added;
    public final Boolean watched;
    public final Long playbackPosition;
    public final Long lastUpdated;

    /**
     * Returns a builder with the values of the given {@code program}.
     */
    public static MovieRecordBuilder toBuilder(MovieRecord program) {
        // Fields are copied by reference, so the builder and the record share their array fields;
        // changing an array element changes both.
        MovieRecordBuilder builder = new MovieRecord.MovieRecordBuilder();
        builder.rowId = program.rowId;
        builder.movieId = program.movieId;
        builder.categories = program.categories;
        builder.page = program.page;
        builder.sourceId = program.sourceId;
        builder.title = program.title;
        builder.description = program.description;
        builder.genres = program.genres;
        builder.runtime = program.runtime;
        builder.country = program.country;
        builder.releaseYear = program.releaseYear;
        builder.backgroundImage = program.backgroundImage;
        builder.image = program.image;
        builder.directors = program.directors;
        builder.actors = program.actors;
        builder.reviewRating = program.reviewRating;
        builder.trailer = program.trailer;
        builder.url = program.url;
        builder.flags = program.flags;
        builder.tmdbId = program.tmdbId;
        builder.added = program.added;
        builder.watched = program.watched;
        builder.playbackPosition = program.playbackPosition;
        builder.lastUpdated = program.lastUpdated;
        return builder;
    }

    public static String buildOrderClause(Context context, Uri uri) {
        SettingsStore settings = new TvSettings(context);
        String order = "";

        // With a query parameter, rows are first ordered by where the query first occurs in the
        // lowercased title: instr gives the 1-based position, or 0 when the query is absent.
        if (uri.getQueryParameter("query") != null) {
            // Example: query "Star" becomes "star"; "Star Trek" gives 1 and "Lone Star" gives 6,
            // so "Star Trek" sorts first of the two.
            String queryString = uri.getQueryParameter("query").toLowerCase();

            // DatabaseUtils.sqlEscapeString wraps the text in single quotes and doubles any inner
            // ones, so a query of "it's" becomes the literal 'it''s' in the clause.
            order = "instr(lower(movie.title), "
                    + DatabaseUtils.sqlEscapeString(queryString) + "), ";
        }

        // The chosen sort key is appended after any query term, so it only orders rows that share
        // a match position.
        switch (settings.getMovieSorting()) {
            // Any value other than 1 or 2, including 0, sorts by title ignoring case.
            default:
                order += "movie.title COLLATE NOCASE";
                break;
            case 1:
                // The largest added value comes first.
                order += "movie.added DESC";
                break;
            case 2:
                // Rows whose rating is null or equal to 0 go last, then rows whose rating
                // evaluates to 0 as a number, such as non-numeric text; the rest sort by numeric
                // value from high to low, so "8.1" precedes "7", with the raw value as the final
                // tie-break.
                order += "ifnull(movie.review_rating, 0) == 0, "
                        + "movie.review_rating * 1 == 0, "
                        + "movie.review_rating * 1 DESC, "
                        + "movie.review_rating";
                break;
        }

        return !TextUtils.isEmpty(order) ? order : null;
    }

    /**
     * Returns the representation of this object as {@link ContentValues}.
     */
    public static ContentValues toContentValues(MovieRecord program) {
        ContentValues values = new ContentValues();
        // Builder-created records keep the default rowId of -1, so _ID is left out and the
        // provider assigns one; any other rowId, such as one carried over by toBuilder, is
        // written.
        if (program.rowId != -1) {
            values.put(BaseColumns._ID, program.rowId);
        }
        values.put("movie_id", program.movieId);
        // Example: categories {"3","7"} is stored as "3,7", which CategoryLink splits back; an
        // element that itself contains a comma comes back as two elements.
        values.put("categories", program.categories != null ? TextUtils.join(",", program.categories) : null);
        values.put("page", program.page);
        values.put("source_id", program.sourceId);
        values.put("title", program.title);
        values.put("description", program.description);
        values.put("genres", program.genres != null ? TextUtils.join(",", program.genres) : null);
        values.put("runtime", program.runtime);
        values.put("country", program.country);
        values.put("release_year", program.releaseYear);
        values.put("background_image", program.backgroundImage);
        values.put("image", program.image);
        values.put("directors", program.directors != null ? TextUtils.join(",", program.directors) : null);
        values.put("actors", program.actors != null ? TextUtils.join(",", program.actors) : null);
        values.put("review_rating", program.reviewRating);
        values.put("trailer", program.trailer);
        values.put("url", program.url);
        values.put("flags", program.flags != null ? TextUtils.join(",", program.flags) : null);
        values.put("tmdb_id", program.tmdbId);
        values.put("added", program.added);
        // A null watched is stored as false, so the column always gets a value.
        values.put("watched", Boolean.TRUE.equals(program.watched)
                ? Boolean.TRUE : Boolean.FALSE);
        values.put("playback_position", program.playbackPosition);
        values.put("last_updated", program.lastUpdated);
        return values;
    }

    public MovieRecord(Long rowId, String movieId, String[] categories, Integer page, Long sourceId, String title,
                        String description, String[] genres, Integer runtime, String country, String releaseYear,
                        String backgroundImage, String image, String[] directors, String[] actors, String reviewRating,
                        String trailer, String url, String[] flags, Integer tmdbId, Long added, Boolean watched,
                        Long playbackPosition, Long lastUpdated) {
        this.rowId = rowId;
        this.movieId = movieId;
        this.categories = categories;
        this.page = page;
        this.sourceId = sourceId;
        this.title = title;
        this.description = description;
        this.genres = genres;
        this.runtime = runtime;
        this.country = country;
        this.releaseYear = releaseYear;
        this.backgroundImage = backgroundImage;
        this.image = image;
        this.directors = directors;
        this.actors = actors;
        this.reviewRating = reviewRating;
        this.trailer = trailer;
        this.url = url;
        this.flags = flags;
        this.tmdbId = tmdbId;
        this.added = added;
        this.watched = watched;
        this.playbackPosition = playbackPosition;
        this.lastUpdated = lastUpdated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || MovieRecord.class != o.getClass()) {
            return false;
        }
        MovieRecord that = (MovieRecord) o;
        // rowId, watched, playbackPosition and lastUpdated are left out, so records differing only
        // in watch state or update times compare equal; array fields compare by content.
        return Objects.equals(movieId, that.movieId)
                && Objects.equals(page, that.page)
                && Objects.equals(title, that.title)
                && Objects.equals(description, that.description)
                && Objects.equals(releaseYear, that.releaseYear)
                && Objects.equals(country, that.country)
                && Objects.equals(backgroundImage, that.backgroundImage)
                && Objects.equals(image, that.image)
                && Objects.equals(trailer, that.trailer)
                && Objects.equals(url, that.url)
                && Objects.equals(reviewRating, that.reviewRating)
                && Objects.equals(runtime, that.runtime)
                && Arrays.equals(categories, that.categories)
                && Arrays.equals(genres, that.genres)
                && Arrays.equals(directors, that.directors)
                && Arrays.equals(actors, that.actors)
                && Arrays.equals(flags, that.flags)
                && Objects.equals(sourceId, that.sourceId)
                && Objects.equals(tmdbId, that.tmdbId)
                && Objects.equals(added, that.added);
    }

    /**
     * Builds a {@link MovieRecord} instance.
     */
    public static final class MovieRecordBuilder {
        /**
         * -1 marks a record not yet stored; toContentValues omits _ID for it.
         */
        public Long rowId = -1L;
        public String movieId;
        public String[] categories;
        public Integer page;
        public Long sourceId;
        public String title;
        public String description;
        public String[] genres;
        public Integer runtime;
        public String country;
        public String releaseYear;
        public String backgroundImage;
        public String image;
        public String[] directors;
        public String[] actors;
        public String reviewRating;
        public String trailer;
        public String url;
        public String[] flags;
        public Integer tmdbId;
        public Long added;
        public Boolean watched;
        public Long playbackPosition;
        public Long lastUpdated;

        /**
         * Passes the fields unchecked in constructor order, in which watched sits between added
         * and playbackPosition.
         */
        public MovieRecord build() {
            return new MovieRecord(rowId, movieId, categories, page, sourceId, title, description,
                    genres, runtime, country, releaseYear, backgroundImage, image, directors, actors,
                    reviewRating, trailer, url,flags, tmdbId, added, watched, playbackPosition,
                    lastUpdated);
        }
    }

    /**
     * Holds a row ID, a source ID and the categories split from a comma-separated string.
     */
    public static final class CategoryLink {
        public final Long rowId;
        public final Long sourceId;
        public final String[] categories;

        /**
         * Example: "3,7" gives {"3","7"}, and "3,7," gives the same because String.split drops
         * trailing empty strings, while an empty string gives {""} and null stays null.
         */
        public CategoryLink(Long rowId, Long sourceId, String categories) {
            final String[] cat = categories != null ? categories.split(",") : null;
            this.rowId = rowId;
            this.sourceId = sourceId;
            this.categories = cat;
        }
    }
}
