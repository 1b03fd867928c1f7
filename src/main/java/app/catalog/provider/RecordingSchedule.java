/*
 * Immutable value for one recording schedule row, mapped to ContentValues by toContentValues for a
 * provider write. Genres go through the platform's TvContract.Programs.Genres.encode instead of a
 * plain comma join, so they are stored in that platform's genre format. equals and hashCode
 * compare every field except id, with genres compared by content.
 */
package app.catalog.provider;

import android.content.ContentValues;
import android.media.tv.TvContract;

import java.util.Arrays;
import java.util.Objects;

public final class RecordingSchedule {
    public final Long id;
    public final String scheduleId;
    public final Long channelId;
    public final Long sourceId;
    public final String title;
    public final String description;
    public final Long startTime;
    public final Long duration;
    public final Integer preMargin;
    public final Integer postMargin;
    public final Integer weekdayMask;
    /**
     * Encoded into a single string column by toContentValues; a null array stays null.
     */
    public final String[] genres;
    public final String thumbnailUri;
    public final String contentRating;
    public final Integer startFromSeason;
    public final Integer startFromEpisode;

    public RecordingSchedule(Long id,
                             String scheduleId,
                             Long channelId,
                             Long sourceId,
                             String title,
                             String description,
                             Long startTime,
                             Long duration,
                             Integer preMargin,
                             Integer postMargin,
                             Integer weekdayMask,
                             String[] genres,
                             String thumbnailUri,
                             String contentRating,
                             Integer startFromSeason,
                             Integer startFromEpisode) {
        this.id = id;
        this.scheduleId = scheduleId;
        this.channelId = channelId;
        this.sourceId = sourceId;
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.duration = duration;
        this.preMargin = preMargin;
        this.postMargin = postMargin;
        this.weekdayMask = weekdayMask;
        this.genres = genres;
        this.thumbnailUri = thumbnailUri;
        this.contentRating = contentRating;
        this.startFromSeason = startFromSeason;
        this.startFromEpisode = startFromEpisode;
    }

    /**
     * An id of -1 marks a schedule without a row id, so _id is left out of the values; every other
     * field is put under its column name, with nulls written as NULL.
     */
    public static ContentValues toContentValues(RecordingSchedule schedule) {
        ContentValues values = new ContentValues();
        if (schedule.id != -1) {
            values.put("_id", schedule.id);
        }
        values.put("schedule_id", schedule.scheduleId);
        values.put("channel_id", schedule.channelId);
        values.put("source_id", schedule.sourceId);
        values.put("title", schedule.title);
        values.put("description", schedule.description);
        values.put("start_time", schedule.startTime);
        values.put("duration", schedule.duration);
        values.put("pre_margin", schedule.preMargin);
        values.put("post_margin", schedule.postMargin);
        values.put("weekday_mask", schedule.weekdayMask);
        // Genres.encode turns the array into one string in the platform's encoding for TV genre
        // lists; a null array is stored as NULL.
        values.put("genres", schedule.genres != null ? TvContract.Programs.Genres.encode(schedule.genres) : null);
        values.put("thumbnail_uri", schedule.thumbnailUri);
        values.put("content_rating", schedule.contentRating);
        values.put("start_from_season", schedule.startFromSeason);
        values.put("start_from_episode", schedule.startFromEpisode);
        return values;
    }

    /**
     * Checks fields in declaration order and stops at the first mismatch; id is not compared, so a
     * stored schedule and one built from the same data without a row id are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        RecordingSchedule that = (RecordingSchedule) obj;

        return Objects.equals(scheduleId, that.scheduleId) &&
                Objects.equals(channelId, that.channelId) &&
                Objects.equals(sourceId, that.sourceId) &&
                Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(startTime, that.startTime) &&
                Objects.equals(duration, that.duration) &&
                Objects.equals(preMargin, that.preMargin) &&
                Objects.equals(postMargin, that.postMargin) &&
                Objects.equals(weekdayMask, that.weekdayMask) &&
                Arrays.equals(genres, that.genres) &&
                Objects.equals(thumbnailUri, that.thumbnailUri) &&
                Objects.equals(contentRating, that.contentRating) &&
                Objects.equals(startFromSeason, that.startFromSeason) &&
                Objects.equals(startFromEpisode, that.startFromEpisode);
    }

    /**
     * Hashes the scalar fields with Objects.hash, then folds in the genres content hash as 31 *
     * result + hash, so two schedules with equal genre arrays held in different array objects
     * still hash the same, matching equals.
     */
    @Override
    public final int hashCode() {
        int result = Objects.hash(scheduleId, channelId, sourceId, title, description, startTime,
                duration, preMargin, postMargin, weekdayMask, thumbnailUri, contentRating,
                startFromSeason, startFromEpisode);
        return 31 * result + Arrays.hashCode(genres);
    }
}
