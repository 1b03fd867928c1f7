/*
 * Immutable value for one episode row, built through EpisodeBuilder and turned into ContentValues
 * for a provider write by toContentValues. The builder holds mutable public fields with an id of
 * -1 by default, and build copies them into an Episode without checks. equals and hashCode cover
 * the catalog data only, so two episodes with different row ids or watch state still match.
 */
package app.catalog.provider;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Objects;

public final class Episode {
    public final Long id;
    public final String seriesEpisodeId;
    public final Long seriesId;
    public final String season;
    public final String episodeNum;
    public final String title;
    public final String description;
    public final Integer runtime;
    public final String releaseDate;
    public final String reviewRating;
    public final String image;
    public final String url;
    /**
     * Kept as an array here but stored as one comma-joined string column.
     */
    public final String[] flags;
    public final Integer tmdbId;
    public final Boolean watched;
    public final Long watchedTime;
    public final Long playbackPosition;

    public Episode(Long id,
                   String seriesEpisodeId,
                   Long seriesId,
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
                   Long watchedTime,
                   Long playbackPosition) {
        this.id = id;
        this.seriesEpisodeId = seriesEpisodeId;
        this.seriesId = seriesId;
        this.season = season;
        this.episodeNum = episodeNum;
        this.title = title;
        this.description = description;
        this.runtime = runtime;
        this.releaseDate = releaseDate;
        this.reviewRating = reviewRating;
        this.image = image;
        this.url = url;
        this.flags = flags;
        this.tmdbId = tmdbId;
        this.watched = watched;
        this.watchedTime = watchedTime;
        this.playbackPosition = playbackPosition;
    }

    /**
     * Maps each field to its column name. An id of -1 is the builder's default for an episode
     * without a row id, and in that case no _id entry is added at all. Other null fields are put
     * as null values, so their columns are written as NULL.
     */
    public static ContentValues toContentValues(Episode episode) {
        ContentValues values = new ContentValues();
        if (episode.id != -1) {
            values.put("_id", episode.id);
        }
        values.put("series_episode_id", episode.seriesEpisodeId);
        values.put("series_id", episode.seriesId);
        values.put("season", episode.season);
        values.put("episode_num", episode.episodeNum);
        values.put("title", episode.title);
        values.put("description", episode.description);
        values.put("runtime", episode.runtime);
        values.put("release_date", episode.releaseDate);
        values.put("review_rating", episode.reviewRating);
        values.put("image", episode.image);
        values.put("url", episode.url);
        // Joins with commas and no escaping, e.g. {"HD","CC"} becomes "HD,CC"; a null array is
        // stored as NULL rather than an empty string.
        values.put("flags", episode.flags != null ? TextUtils.join(",", episode.flags) : null);
        values.put("tmdb_id", episode.tmdbId);
        // A null watched flag is written as false, so this column always gets true or false.
        values.put("watched", Boolean.TRUE.equals(episode.watched));
        values.put("watched_time", episode.watchedTime);
        values.put("playback_position", episode.playbackPosition);
        return values;
    }

    /**
     * Compares the catalog fields only: id, watched, watchedTime and playbackPosition are left
     * out, and flags is compared element by element rather than by array identity.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Episode episode = (Episode) obj;

        return Objects.equals(seriesEpisodeId, episode.seriesEpisodeId) &&
                Objects.equals(seriesId, episode.seriesId) &&
                Objects.equals(season, episode.season) &&
                Objects.equals(episodeNum, episode.episodeNum) &&
                Objects.equals(title, episode.title) &&
                Objects.equals(description, episode.description) &&
                Objects.equals(runtime, episode.runtime) &&
                Objects.equals(releaseDate, episode.releaseDate) &&
                Objects.equals(reviewRating, episode.reviewRating) &&
                Objects.equals(image, episode.image) &&
                Objects.equals(url, episode.url) &&
                Arrays.equals(flags, episode.flags) &&
                Objects.equals(tmdbId, episode.tmdbId);
    }

    /**
     * Hashes the same fields equals compares, with flags reduced to its content hash so arrays
     * with equal elements give equal hashes.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(seriesEpisodeId, seriesId, season, episodeNum, title, description,
                runtime, releaseDate, reviewRating, image, url, Arrays.hashCode(flags), tmdbId);
    }

    /**
     * Fields can be set directly or through the three setters below, and only the setters turn
     * zero into null. id starts at -1 so an unset id leads toContentValues to omit _id.
     */
    public static final class EpisodeBuilder {
        public Long id = -1L;
        public String seriesEpisodeId;
        public Long seriesId;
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
        public Long watchedTime;
        public Long playbackPosition;

        /**
         * Passes the current field values through unchanged, including the flags array reference,
         * so later changes to that array show in the built Episode.
         */
        public final Episode build() {
            return new Episode(
                    id,
                    seriesEpisodeId,
                    seriesId,
                    season,
                    episodeNum,
                    title,
                    description,
                    runtime,
                    releaseDate,
                    reviewRating,
                    image,
                    url,
                    flags,
                    tmdbId,
                    watched,
                    watchedTime,
                    playbackPosition);
        }

        // A zero value is stored as null
        public final void playbackPosition(Long playbackPosition) {
            // Checks null first because comparing a null Long with 0 would unbox it and throw a
            // NullPointerException.
            if (playbackPosition != null && playbackPosition == 0) {
                playbackPosition = null;
            }
            this.playbackPosition = playbackPosition;
        }

        /**
         * Same rule as playbackPosition: a runtime of 0 is kept as null, so it is written as NULL
         * rather than 0.
         */
        public final void runtime(Integer runtime) {
            if (runtime != null && runtime == 0) {
                runtime = null;
            }
            this.runtime = runtime;
        }

        /**
         * A watchedTime of 0 becomes null; any other value, negatives included, is kept.
         */
        public final void watchedTime(Long watchedTime) {
            if (watchedTime != null && watchedTime == 0) {
                watchedTime = null;
            }
            this.watchedTime = watchedTime;
        }
    }
}
