/*
 * Immutable episode record of fourteen nullable fields, with Lombok getters named without the m_
 * prefix, such as getEpisodeNum(). Season, episode number and release date are kept as strings,
 * runtime as Integer and playback position as Long. Changes go through toBuilder and
 * SeriesEpisodeBuilder.build(), and isEmpty lets SeriesEpisodeStore.removeEmpty drop episodes that
 * hold no data.
 */
package app.iptv.model;

import androidx.annotation.Nullable;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(prefix = "m_")
public final class SeriesEpisode {
    @Getter(onMethod_ = { @Nullable }) private final String m_SeriesEpisodeId;
    /**
     * A String, so seasons compare as text if sorted by this value: "10" sorts before "9".
     */
    @Getter(onMethod_ = { @Nullable }) private final String m_Season;
    @Getter(onMethod_ = { @Nullable }) private final String m_EpisodeNum;
    @Getter(onMethod_ = { @Nullable }) private final String m_Title;
    @Getter(onMethod_ = { @Nullable }) private final String m_Description;
    @Getter(onMethod_ = { @Nullable }) private final Integer m_Runtime;
    @Getter(onMethod_ = { @Nullable }) private final String m_ReleaseDate;
    @Getter(onMethod_ = { @Nullable }) private final String m_ReviewRating;
    @Getter(onMethod_ = { @Nullable }) private final String m_Image;
    @Getter(onMethod_ = { @Nullable }) private final String m_Url;
    /**
     * Array kept by reference; toBuilder passes the same array on, so edits to its elements reach
     * every episode sharing it.
     */
    @Getter(onMethod_ = { @Nullable }) private final String[] m_Flags;
    @Getter(onMethod_ = { @Nullable }) private final Integer m_TmdbId;
    /**
     * Boxed types, so null means no value was given, and the getters are getWatched() and
     * getPlaybackPosition().
     */
    @Getter(onMethod_ = { @Nullable }) private final Boolean m_Watched;
    @Getter(onMethod_ = { @Nullable }) private final Long m_PlaybackPosition;

    /**
     * Parameters run in field order, unlike the category classes, and are stored as given with no
     * validation, so a null id is accepted.
     */
    public SeriesEpisode(
            String seriesEpisodeId,
            String season,
            String episodeNum,
            String title,
            String description,
            Integer runtime,
            String releaseDate,
            String reviewRating,
            String image,
            String url,
            String[] flags,
            Integer tmdbId,
            Boolean watched,
            Long playbackPosition
    ) {
        this.m_SeriesEpisodeId = seriesEpisodeId;
        this.m_Season = season;
        this.m_EpisodeNum = episodeNum;
        this.m_Title = title;
        this.m_Description = description;
        this.m_Runtime = runtime;
        this.m_ReleaseDate = releaseDate;
        this.m_ReviewRating = reviewRating;
        this.m_Image = image;
        this.m_Url = url;
        this.m_Flags = flags;
        this.m_TmdbId = tmdbId;
        this.m_Watched = watched;
        this.m_PlaybackPosition = playbackPosition;
    }

    /**
     * Field-by-field reference copy; a null argument throws NullPointerException at the first
     * read.
     */
    public static SeriesEpisodeBuilder toBuilder(SeriesEpisode seriesEpisode) {
        SeriesEpisodeBuilder builder = new SeriesEpisodeBuilder();
        builder.seriesEpisodeId = seriesEpisode.m_SeriesEpisodeId;
        builder.season = seriesEpisode.m_Season;
        builder.episodeNum = seriesEpisode.m_EpisodeNum;
        builder.title = seriesEpisode.m_Title;
        builder.description = seriesEpisode.m_Description;
        builder.runtime = seriesEpisode.m_Runtime;
        builder.releaseDate = seriesEpisode.m_ReleaseDate;
        builder.reviewRating = seriesEpisode.m_ReviewRating;
        builder.image = seriesEpisode.m_Image;
        builder.url = seriesEpisode.m_Url;
        builder.flags = seriesEpisode.m_Flags;
        builder.tmdbId = seriesEpisode.m_TmdbId;
        builder.watched = seriesEpisode.m_Watched;
        builder.playbackPosition = seriesEpisode.m_PlaybackPosition;
        return builder;
    }

    /**
     * True only when all fourteen fields are null; an empty flags array or a playback position of
     * 0 still counts as data, so such an episode is kept.
     */
    public boolean isEmpty() {
        return m_SeriesEpisodeId == null
                && m_Season == null
                && m_EpisodeNum == null
                && m_Title == null
                && m_Description == null
                && m_Runtime == null
                && m_ReleaseDate == null
                && m_ReviewRating == null
                && m_Image == null
                && m_Url == null
                && m_Flags == null
                && m_TmdbId == null
                && m_Watched == null
                && m_PlaybackPosition == null;
    }

    public static final class SeriesEpisodeBuilder {
        public String seriesEpisodeId;
        public String season;
        public String episodeNum;
        public String title;
        public String description;
        public Integer runtime;
        public String releaseDate;
        public String reviewRating;
        public String image;
        public String url;
        public String[] flags;
        public Integer tmdbId;
        public Boolean watched;
        public Long playbackPosition;

        /**
         * Passes the fields in constructor order; a field added to the class has to be added here,
         * in toBuilder and in isEmpty.
         */
        public SeriesEpisode build() {
            return new SeriesEpisode(seriesEpisodeId, season, episodeNum, title, description, runtime,
                    releaseDate, reviewRating, image, url, flags, tmdbId, watched, playbackPosition);
        }
    }
}
