/*
 * Immutable description of a series, its artwork, credits and episode list, with Lombok generating
 * nullable getters named without the m_ prefix, such as getTitle() and getSeriesEpisodes(). Edits
 * go through toBuilder, which copies the fields into a SeriesBuilder; the caller changes its
 * public fields, and build() makes a fresh Series. isEmpty tells SeriesStore.removeEmpty which
 * entries hold no data at all.
 */
package app.iptv.model;

import androidx.annotation.Nullable;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(prefix = "m_")
public final class Series {
    @Getter(onMethod_ = { @Nullable }) private final String m_SeriesId;
    @Getter(onMethod_ = { @Nullable }) private final String[] m_Categories;
    @Getter(onMethod_ = { @Nullable }) private final String m_Title;
    @Getter(onMethod_ = { @Nullable }) private final String m_Description;
    @Getter(onMethod_ = { @Nullable }) private final String[] m_Genres;
    @Getter(onMethod_ = { @Nullable }) private final String m_Country;
    @Getter(onMethod_ = { @Nullable }) private final String m_ReleaseYear;
    @Getter(onMethod_ = { @Nullable }) private final String m_BackgroundImage;
    @Getter(onMethod_ = { @Nullable }) private final String m_Image;
    @Getter(onMethod_ = { @Nullable }) private final String[] m_Directors;
    @Getter(onMethod_ = { @Nullable }) private final String[] m_Actors;
    @Getter(onMethod_ = { @Nullable }) private final String m_ReviewRating;
    @Getter(onMethod_ = { @Nullable }) private final String m_Trailer;
    @Getter(onMethod_ = { @Nullable }) private final String m_Url;
    @Getter(onMethod_ = { @Nullable }) private final Long m_LastModified;
    /**
     * Holds SeriesEpisode objects, which carry their own per-episode watched flag and playback
     * position.
     */
    @Getter(onMethod_ = { @Nullable }) private final List<SeriesEpisode> m_SeriesEpisodes;
    @Getter(onMethod_ = { @Nullable }) private final Integer m_TmdbId;
    /**
     * Boxed Boolean, so the Lombok getter is getWatched() rather than isWatched(), and null means
     * no value was given.
     */
    @Getter(onMethod_ = { @Nullable }) private final Boolean m_Watched;

    /**
     * The constructor never sets it, and toBuilder and isEmpty do not read it, so a Series rebuilt
     * through the builder has it null.
     */
    @Deprecated
    @Getter(onMethod_ = { @Nullable }) private Boolean m_Favorite;

    /**
     * seriesEpisodes arrives as a raw List and is stored as List<SeriesEpisode> without its
     * elements being checked; arrays and the list are kept by reference, not copied.
     */
    public Series(
            String seriesId,
            String[] categories,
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
            List seriesEpisodes,
            Integer tmdbId,
            Boolean watched
    ) {
        this.m_SeriesId = seriesId;
        this.m_Categories = categories;
        this.m_Title = title;
        this.m_Description = description;
        this.m_Genres = genres;
        this.m_Country = country;
        this.m_ReleaseYear = releaseYear;
        this.m_BackgroundImage = backgroundImage;
        this.m_Image = image;
        this.m_Directors = directors;
        this.m_Actors = actors;
        this.m_ReviewRating = reviewRating;
        this.m_Trailer = trailer;
        this.m_Url = url;
        this.m_LastModified = lastModified;
        this.m_SeriesEpisodes = seriesEpisodes;
        this.m_TmdbId = tmdbId;
        this.m_Watched = watched;
    }

    // Not meant to be used; always throws.
    public Series() {
        // Evaluating throw null raises a NullPointerException, which is what any caller of this
        // constructor receives.
        throw null;
    }

    /**
     * Copies array and list references, so the builder and the source Series share them; changing
     * an element of builder.genres also changes the original's genres.
     */
    public static SeriesBuilder toBuilder(Series series) {
        SeriesBuilder builder = new SeriesBuilder();
        builder.seriesId = series.m_SeriesId;
        builder.categories = series.m_Categories;
        builder.title = series.m_Title;
        builder.description = series.m_Description;
        builder.genres = series.m_Genres;
        builder.country = series.m_Country;
        builder.releaseYear = series.m_ReleaseYear;
        builder.backgroundImage = series.m_BackgroundImage;
        builder.image = series.m_Image;
        builder.directors = series.m_Directors;
        builder.actors = series.m_Actors;
        builder.reviewRating = series.m_ReviewRating;
        builder.trailer = series.m_Trailer;
        builder.url = series.m_Url;
        builder.lastModified = series.m_LastModified;
        builder.seriesEpisodes = series.m_SeriesEpisodes;
        builder.tmdbId = series.m_TmdbId;
        builder.watched = series.m_Watched;
        return builder;
    }

    /**
     * True only when all eighteen constructor-set fields are null, with m_Favorite not checked; an
     * empty genres array or an empty episode list still counts as data, so such a Series is kept.
     */
    public boolean isEmpty() {
        return m_SeriesId == null
                && m_Categories == null
                && m_Title == null
                && m_Description == null
                && m_Genres == null
                && m_Country == null
                && m_ReleaseYear == null
                && m_BackgroundImage == null
                && m_Image == null
                && m_Directors == null
                && m_Actors == null
                && m_ReviewRating == null
                && m_Trailer == null
                && m_Url == null
                && m_LastModified == null
                && m_SeriesEpisodes == null
                && m_TmdbId == null
                && m_Watched == null;
    }

    public static final class SeriesBuilder {
        public String seriesId;
        public String[] categories;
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
        public List<SeriesEpisode> seriesEpisodes;
        public Integer tmdbId;
        public Boolean watched;

        /**
         * Passes every field in the constructor's positional order, so a new field has to be added
         * to the constructor, toBuilder, isEmpty and this call together.
         */
        public Series build() {
            return new Series(seriesId, categories, title, description, genres, country, releaseYear,
                    backgroundImage, image, directors, actors, reviewRating, trailer, url, lastModified,
                    seriesEpisodes, tmdbId, watched);
        }
    }
}
