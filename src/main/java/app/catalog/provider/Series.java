/*
 * Immutable value for one series row, with SeriesBuilder for building and editing, toContentValues
 * for writing to a provider, and getSearchSortOrder for building an SQL ORDER BY clause from the
 * series sorting value in TvSettings and an optional search query. String arrays such as
 * categories, genres, directors and actors are stored as comma-joined strings, and SeriesLinks
 * splits a joined category list back into ids. equals compares all fields except id, watched and
 * lastUpdated.
 */
package app.catalog.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import app.settings2.SettingsStore;
import app.settings.TvSettings;

import java.util.Arrays;
import java.util.Objects;

public final class Series {
    public final Long id;
    public final String seriesId;
    public final String[] categories;
    public final Integer page;
    public final Long sourceId;
    public final String title;
    public final String description;
    public final String[] genres;
    public final String country;
    public final String releaseYear;
    public final String backgroundImage;
    public final String image;
    public final String[] directors;
    public final String[] actors;
    public final String reviewRating;
    public final String trailer;
    public final String url;
    public final Long lastModified;
    public final Integer tmdbId;
    public final Boolean watched;
    public final Long lastUpdated;

    public Series(Long id,
                  String seriesId,
                  String[] categories,
                  Integer page,
                  Long sourceId,
                  String title,
                  String description,
                  String[] genres,
                  String country,
                  String releaseYear,
                  String backgroundImage,
                  String image,
                  String[] directors,
                  String[] actors,
                  String reviewRating,
                  String trailer,
                  String url,
                  Long lastModified,
                  Integer tmdbId,
                  Boolean watched,
                  Long lastUpdated) {
        this.id = id;
        this.seriesId = seriesId;
        this.categories = categories;
        this.page = page;
        this.sourceId = sourceId;
        this.title = title;
        this.description = description;
        this.genres = genres;
        this.country = country;
        this.releaseYear = releaseYear;
        this.backgroundImage = backgroundImage;
        this.image = image;
        this.directors = directors;
        this.actors = actors;
        this.reviewRating = reviewRating;
        this.trailer = trailer;
        this.url = url;
        this.lastModified = lastModified;
        this.tmdbId = tmdbId;
        this.watched = watched;
        this.lastUpdated = lastUpdated;
    }

    /**
     * Copies every field into a new builder, id included; the arrays are shared by reference, so
     * changing an element through the builder also changes this series.
     */
    public static SeriesBuilder toBuilder(Series series) {
        SeriesBuilder builder = new SeriesBuilder();
        builder.id = -1L;
        builder.id = series.id;
        builder.seriesId = series.seriesId;
        builder.categories = series.categories;
        builder.page = series.page;
        builder.sourceId = series.sourceId;
        builder.title = series.title;
        builder.description = series.description;
        builder.genres = series.genres;
        builder.country = series.country;
        builder.releaseYear = series.releaseYear;
        builder.backgroundImage = series.backgroundImage;
        builder.image = series.image;
        builder.directors = series.directors;
        builder.actors = series.actors;
        builder.reviewRating = series.reviewRating;
        builder.trailer = series.trailer;
        builder.url = series.url;
        builder.lastModified = series.lastModified;
        builder.tmdbId = series.tmdbId;
        builder.watched = series.watched;
        builder.lastUpdated = series.lastUpdated;
        return builder;
    }

    /**
     * Builds the clause from two parts: a search rank when the uri has a query parameter, then one
     * of three orderings picked by getSeriesSorting. With query "Star" and the default case the
     * result is instr(lower(series.title), 'star'), series.title COLLATE NOCASE. Settings are read
     * from a new TvSettings on each call.
     */
    public static String getSearchSortOrder(Context context, Uri uri) {
        SettingsStore settingsStore = new TvSettings(context);
        String order = "";
        if (uri.getQueryParameter("query") != null) {
            // Lowercases the query to match lower(series.title), and sqlEscapeString wraps it in
            // single quotes and doubles any quote inside, so the text goes into the SQL as a
            // literal. instr gives the 1-based position of the first match, so a title starting
            // with the query (position 1) sorts before one containing it at position 5.
            order = "instr(lower(series.title), " + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("query").toLowerCase()) + "), ";
        }
        switch (settingsStore.getSeriesSorting()) {
            case 1:
                // Sorting value 1: most recent last_modified first.
                order = order + "series.last_modified DESC";
                break;
            case 2:
                // Sorting value 2, by rating: the first key places null ratings after the others,
                // the second places ratings whose numeric value is 0 after the remaining ones,
                // then numeric value descending ("8" before "7.5"), and the raw text as a final
                // tie-break.
                order = order + "ifnull(series.review_rating, 0) == 0, series.review_rating * 1 == 0, series.review_rating * 1 DESC, series.review_rating";
                break;
            default:
                // Any other value, including 0, sorts by title ignoring case.
                order = order + "series.title COLLATE NOCASE";
                break;
        }
        return !TextUtils.isEmpty(order) ? order : null;
    }

    /**
     * Omits _id when id is -1 and writes every other field under its column name; the four array
     * fields are each joined with commas, or NULL when the array is null, and watched is written
     * as false when null.
     */
    public static ContentValues toContentValues(Series series) {
        ContentValues values = new ContentValues();
        if (series.id != -1) {
            values.put("_id", series.id);
        }
        values.put("series_id", series.seriesId);
        // No escaping is done, e.g. {"12","40"} becomes "12,40", which SeriesLinks splits back
        // into the same two ids.
        values.put("categories", series.categories != null ? TextUtils.join(",", series.categories) : null);
        values.put("page", series.page);
        values.put("source_id", series.sourceId);
        values.put("title", series.title);
        values.put("description", series.description);
        values.put("genres", series.genres != null ? TextUtils.join(",", series.genres) : null);
        values.put("country", series.country);
        values.put("release_year", series.releaseYear);
        values.put("background_image", series.backgroundImage);
        values.put("image", series.image);
        values.put("directors", series.directors != null ? TextUtils.join(",", series.directors) : null);
        values.put("actors", series.actors != null ? TextUtils.join(",", series.actors) : null);
        values.put("review_rating", series.reviewRating);
        values.put("trailer", series.trailer);
        values.put("url", series.url);
        values.put("last_modified", series.lastModified);
        values.put("tmdb_id", series.tmdbId);
        values.put("watched", Boolean.TRUE.equals(series.watched));
        values.put("last_updated", series.lastUpdated);
        return values;
    }

    /**
     * Compares arrays by content with Arrays.equals and leaves out id, watched and lastUpdated, so
     * two series that differ only in those fields are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Series series = (Series) obj;

        return Objects.equals(seriesId, series.seriesId) &&
                Arrays.equals(categories, series.categories) &&
                Objects.equals(page, series.page) &&
                Objects.equals(sourceId, series.sourceId) &&
                Objects.equals(title, series.title) &&
                Objects.equals(description, series.description) &&
                Arrays.equals(genres, series.genres) &&
                Objects.equals(country, series.country) &&
                Objects.equals(releaseYear, series.releaseYear) &&
                Objects.equals(backgroundImage, series.backgroundImage) &&
                Objects.equals(image, series.image) &&
                Arrays.equals(directors, series.directors) &&
                Arrays.equals(actors, series.actors) &&
                Objects.equals(reviewRating, series.reviewRating) &&
                Objects.equals(trailer, series.trailer) &&
                Objects.equals(url, series.url) &&
                Objects.equals(lastModified, series.lastModified) &&
                Objects.equals(tmdbId, series.tmdbId);
    }

    /**
     * Mutable holder with no defaults or checks; id starts null unless set, and build passes every
     * field through as is.
     */
    public static final class SeriesBuilder {
        public Long id;
        public String seriesId;
        public String[] categories;
        public Integer page;
        public Long sourceId;
        public String title;
        public String description;
        public String[] genres;
        public String country;
        public String releaseYear;
        public String backgroundImage;
        public String image;
        public String[] directors;
        public String[] actors;
        public String reviewRating;
        public String trailer;
        public String url;
        public Long lastModified;
        public Integer tmdbId;
        public Boolean watched;
        public Long lastUpdated;

        public final Series build() {
            return new Series(
                    id,
                    seriesId,
                    categories,
                    page,
                    sourceId,
                    title,
                    description,
                    genres,
                    country,
                    releaseYear,
                    backgroundImage,
                    image,
                    directors,
                    actors,
                    reviewRating,
                    trailer,
                    url,
                    lastModified,
                    tmdbId,
                    watched,
                    lastUpdated);
        }
    }

    /**
     * Row id, source id and the category ids of one series, parsed from a comma-joined column
     * value.
     */
    public static final class SeriesLinks {
        public final Long id;
        public final Long sourceId;
        public final String[] categoryIds;

        public SeriesLinks(Long id, Long sourceId, String categoryIds) {
            // Splits on commas: "12,40" gives {"12","40"}, a trailing comma adds no empty entry
            // because String.split drops trailing empty strings, and null stays null rather than
            // becoming an empty array.
            String[] ids = categoryIds != null ? categoryIds.split(",") : null;
            this.id = id;
            this.sourceId = sourceId;
            this.categoryIds = ids;
        }
    }
}
