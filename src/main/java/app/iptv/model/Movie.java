/*
 * Record of one movie whose fields, apart from the deprecated favorite flag, are final and may
 * each be null. A movie is made through the twenty-argument constructor or through Builder, whose
 * public fields mirror it one-to-one. toBuilder plus build give a copy, edit and rebuild round
 * trip, which is how a value is changed. The five array fields (categories, genres, directors,
 * actors and flags) are passed by reference at every step. A movie, its builders and callers of
 * the array getters can therefore share the same arrays. isEmpty reports a movie whose
 * constructor-set fields are all null.
 */
package app.iptv.model;

/*
 * Описание фильма.
 */
public final class Movie {

    /**
     * Not final, not set by the constructor, the Builder or toBuilder, and not checked by isEmpty.
     */
    @Deprecated
    private Boolean m_Favorite;

    private final String m_MovieId;
    /**
     * Like the other array fields, stored as received, so a caller that keeps the array it passed
     * in can still change its elements.
     */
    private final String[] m_Categories;
    private final String m_Title;
    private final String m_Description;
    private final String[] m_Genres;
    private final Integer m_Runtime;
    private final String m_Country;
    private final String m_ReleaseYear;
    private final String m_BackgroundImage;
    private final String m_Image;
    private final String[] m_Directors;
    private final String[] m_Actors;
    private final String m_ReviewRating;
    private final String m_Trailer;
    private final Long m_Added;
    private final String m_Url;
    private final String[] m_Flags;
    private final Integer m_TmdbId;
    private final Boolean m_Watched;
    private final Long m_PlaybackPosition;

    /**
     * Assigns each argument directly, with no validation, null checks or copying; Builder.build
     * supplies the arguments in this order.
     */
    public Movie(String movieId, String[] categories, String title, String description, String[] genres, Integer runtime, String country, String releaseYear, String backgroundImage, String image, String[] directors, String[] actors, String reviewRating, String trailer, Long added, String url, String[] flags, Integer tmdbId, Boolean watched, Long playbackPosition)
    {
        m_MovieId = movieId;
        m_Categories = categories;
        m_Title = title;
        m_Description = description;
        m_Genres = genres;
        m_Runtime = runtime;
        m_Country = country;
        m_ReleaseYear = releaseYear;
        m_BackgroundImage = backgroundImage;
        m_Image = image;
        m_Directors = directors;
        m_Actors = actors;
        m_ReviewRating = reviewRating;
        m_Trailer = trailer;
        m_Added = added;
        m_Url = url;
        m_Flags = flags;
        m_TmdbId = tmdbId;
        m_Watched = watched;
        m_PlaybackPosition = playbackPosition;
    }

    /**
     * Copies all twenty final fields into a fresh Builder and leaves out the favorite flag. Arrays
     * are shared rather than cloned, so setting builder.actors[0] also changes the actors of this
     * movie.
     */
    public static Builder toBuilder(Movie movie)
    {
        Builder builder = new Builder();
        builder.movieId = movie.m_MovieId;
        builder.categories = movie.m_Categories;
        builder.title = movie.m_Title;
        builder.description = movie.m_Description;
        builder.genres = movie.m_Genres;
        builder.runtime = movie.m_Runtime;
        builder.country = movie.m_Country;
        builder.releaseYear = movie.m_ReleaseYear;
        builder.backgroundImage = movie.m_BackgroundImage;
        builder.image = movie.m_Image;
        builder.directors = movie.m_Directors;
        builder.actors = movie.m_Actors;
        builder.reviewRating = movie.m_ReviewRating;
        builder.trailer = movie.m_Trailer;
        builder.added = movie.m_Added;
        builder.url = movie.m_Url;
        builder.flags = movie.m_Flags;
        builder.tmdbId = movie.m_TmdbId;
        builder.watched = movie.m_Watched;
        builder.playbackPosition = movie.m_PlaybackPosition;
        return builder;
    }

    /**
     * Like the other array getters, returns the stored array itself rather than a copy.
     */
    public final String[] getActors()
    {
        return m_Actors;
    }

    public final Long getAdded()
    {
        return m_Added;
    }

    public final String getBackgroundImage()
    {
        return m_BackgroundImage;
    }

    public final String[] getCategories()
    {
        return m_Categories;
    }

    public final String getCountry()
    {
        return m_Country;
    }

    /*
     * Описание фильма.
     */
    public final String getDescription()
    {
        return m_Description;
    }

    public final String[] getDirectors()
    {
        return m_Directors;
    }

    /*
     * Фильм находится в избранном.
     */
    @Deprecated
    public final Boolean getFavorite()
    {
        return m_Favorite;
    }

    public final String[] getFlags()
    {
        return m_Flags;
    }

    public final String[] getGenres()
    {
        return m_Genres;
    }

    /*
     * URL изображения.
     */
    public final String getImage()
    {
        return m_Image;
    }

    /*
     * Идентификатор фильма.
     */
    public final String getMovieId()
    {
        return m_MovieId;
    }

    public final Long getPlaybackPosition()
    {
        return m_PlaybackPosition;
    }

    public final String getReleaseYear()
    {
        return m_ReleaseYear;
    }

    public final String getReviewRating()
    {
        return m_ReviewRating;
    }

    public final Integer getRuntime()
    {
        return m_Runtime;
    }

    public final String getTitle()
    {
        return m_Title;
    }

    public final Integer getTmdbId()
    {
        return m_TmdbId;
    }

    public final String getTrailer()
    {
        return m_Trailer;
    }

    public final String getUrl()
    {
        return m_Url;
    }

    public final Boolean getWatched()
    {
        return m_Watched;
    }

    /**
     * True only when all twenty constructor-set fields are null; the favorite flag is not checked.
     * A zero-length genres array or an empty title string counts as a value, so a movie holding
     * either is not empty.
     */
    public final boolean isEmpty()
    {
        return m_MovieId == null
                && m_Categories == null
                && m_Title == null
                && m_Description == null
                && m_Genres == null
                && m_Runtime == null
                && m_Country == null
                && m_ReleaseYear == null
                && m_BackgroundImage == null
                && m_Image == null
                && m_Directors == null
                && m_Actors == null
                && m_ReviewRating == null
                && m_Trailer == null
                && m_Added == null
                && m_Url == null
                && m_Flags == null
                && m_TmdbId == null
                && m_Watched == null
                && m_PlaybackPosition == null;
    }

    /**
     * Mutable holder whose fields all start null and can be set in any order. The builder may be
     * built more than once, and each build produces a separate Movie from the current values.
     */
    public final static class Builder
    {

        public String movieId;
        public String[] categories;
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
        public Long added;
        public String url;
        public String[] flags;
        public Integer tmdbId;
        public Boolean watched;
        public Long playbackPosition;

        /**
         * Arguments follow the constructor's order. Arrays pass by reference, so later edits to
         * this builder's arrays reach movies already built from it.
         */
        public final Movie build()
        {
            return new Movie(
                    movieId,
                    categories,
                    title,
                    description,
                    genres,
                    runtime,
                    country,
                    releaseYear,
                    backgroundImage,
                    image,
                    directors,
                    actors,
                    reviewRating,
                    trailer,
                    added,
                    url,
                    flags,
                    tmdbId,
                    watched,
                    playbackPosition
            );
        }

    }

}
