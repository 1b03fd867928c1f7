/*
 * Immutable value for one recording timer row, with a mutable RecordingTimerBuilder for edits:
 * toBuilder copies a timer into a builder, callers change fields, and build makes a new timer.
 * toContentValues maps a timer to column values for a provider write. Timers order by start time
 * through compareTo, while equals and hashCode compare all fields but id.
 */
package app.catalog.provider;

import android.content.ContentValues;

import java.util.Objects;

/**
 * Uses the raw Comparable type, so compareTo accepts any Object and casts it; passing something
 * other than a RecordingTimer throws ClassCastException.
 */
public final class RecordingTimer implements Comparable {
    public final Long id;
    public final String timerId;
    public final String scheduleId;
    public final Long channelId;
    /**
     * isActive and isRepeat are Integer values, stored in their columns as given with no mapping
     * to booleans.
     */
    public final Integer isActive;
    public final Integer isRepeat;
    public final Long sourceId;
    public final String programId;
    public final String title;
    public final String description;
    public final Long startTime;
    public final Long duration;
    public final String thumbnailUri;
    public final String contentRating;
    /**
     * Season and episode numbers are Long here and written unchanged to the season_display_number
     * and episode_display_number columns.
     */
    public final Long seasonDisplayNumber;
    public final Long episodeDisplayNumber;
    public final String episodeTitle;

    public RecordingTimer(Long id,
                          String timerId,
                          String scheduleId,
                          Long channelId,
                          Integer isActive,
                          Integer isRepeat,
                          Long sourceId,
                          String programId,
                          String title,
                          String description,
                          Long startTime,
                          Long duration,
                          String thumbnailUri,
                          String contentRating,
                          Long seasonDisplayNumber,
                          Long episodeDisplayNumber,
                          String episodeTitle) {
        this.id = id;
        this.timerId = timerId;
        this.scheduleId = scheduleId;
        this.channelId = channelId;
        this.isActive = isActive;
        this.isRepeat = isRepeat;
        this.sourceId = sourceId;
        this.programId = programId;
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.duration = duration;
        this.thumbnailUri = thumbnailUri;
        this.contentRating = contentRating;
        this.seasonDisplayNumber = seasonDisplayNumber;
        this.episodeDisplayNumber = episodeDisplayNumber;
        this.episodeTitle = episodeTitle;
    }

    /**
     * Copies every field, including id, so a timer rebuilt from the builder keeps the same row id
     * and toContentValues still writes _id for it. The original timer is left as it is.
     */
    public static RecordingTimerBuilder toBuilder(RecordingTimer timer) {
        RecordingTimerBuilder builder = new RecordingTimerBuilder();
        builder.id = -1L;
        builder.id = timer.id;
        builder.timerId = timer.timerId;
        builder.scheduleId = timer.scheduleId;
        builder.channelId = timer.channelId;
        builder.isActive = timer.isActive;
        builder.isRepeat = timer.isRepeat;
        builder.sourceId = timer.sourceId;
        builder.programId = timer.programId;
        builder.title = timer.title;
        builder.description = timer.description;
        builder.startTime = timer.startTime;
        builder.duration = timer.duration;
        builder.thumbnailUri = timer.thumbnailUri;
        builder.contentRating = timer.contentRating;
        builder.seasonDisplayNumber = timer.seasonDisplayNumber;
        builder.episodeDisplayNumber = timer.episodeDisplayNumber;
        builder.episodeTitle = timer.episodeTitle;
        return builder;
    }

    /**
     * Leaves _id out when id is -1, the marker for a timer without a row id; all other fields,
     * null or not, are put under their column names.
     */
    public static ContentValues toContentValues(RecordingTimer timer) {
        ContentValues values = new ContentValues();
        if (timer.id != -1) {
            values.put("_id", timer.id);
        }
        values.put("timer_id", timer.timerId);
        values.put("schedule_id", timer.scheduleId);
        values.put("channel_id", timer.channelId);
        values.put("is_active", timer.isActive);
        values.put("is_repeat", timer.isRepeat);
        values.put("source_id", timer.sourceId);
        values.put("program_id", timer.programId);
        values.put("title", timer.title);
        values.put("description", timer.description);
        values.put("start_time", timer.startTime);
        values.put("duration", timer.duration);
        values.put("thumbnail_uri", timer.thumbnailUri);
        values.put("content_rating", timer.contentRating);
        values.put("season_display_number", timer.seasonDisplayNumber);
        values.put("episode_display_number", timer.episodeDisplayNumber);
        values.put("episode_title", timer.episodeTitle);
        return values;
    }

    /**
     * Orders by startTime alone, earliest first: a timer starting at 1000 sorts before one at
     * 2000, and two timers with the same start compare as 0 whatever their other fields. Both
     * start times are unboxed, so each must be non-null.
     */
    @Override
    public final int compareTo(Object o) {
        RecordingTimer other = (RecordingTimer) o;
        return Long.compare(this.startTime, other.startTime);
    }

    /**
     * Compares every field except id, so a timer and a copy rebuilt through toBuilder with another
     * id are still equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        RecordingTimer that = (RecordingTimer) obj;

        return Objects.equals(timerId, that.timerId) &&
                Objects.equals(scheduleId, that.scheduleId) &&
                Objects.equals(channelId, that.channelId) &&
                Objects.equals(isActive, that.isActive) &&
                Objects.equals(isRepeat, that.isRepeat) &&
                Objects.equals(sourceId, that.sourceId) &&
                Objects.equals(programId, that.programId) &&
                Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(startTime, that.startTime) &&
                Objects.equals(duration, that.duration) &&
                Objects.equals(thumbnailUri, that.thumbnailUri) &&
                Objects.equals(contentRating, that.contentRating) &&
                Objects.equals(seasonDisplayNumber, that.seasonDisplayNumber) &&
                Objects.equals(episodeDisplayNumber, that.episodeDisplayNumber) &&
                Objects.equals(episodeTitle, that.episodeTitle);
    }

    /**
     * Hashes the same sixteen fields equals compares, leaving out id so equal timers hash alike.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(timerId, scheduleId, channelId, isActive, isRepeat, sourceId,
                programId, title, description, startTime, duration, thumbnailUri, contentRating,
                seasonDisplayNumber, episodeDisplayNumber, episodeTitle);
    }

    /**
     * Plain mutable holder with no setters or checks; id has no default here, so a builder made
     * with new rather than toBuilder starts with a null id.
     */
    public static final class RecordingTimerBuilder {
        public Long id;
        public String timerId;
        public String scheduleId;
        public Long channelId;
        public Integer isActive;
        public Integer isRepeat;
        public Long sourceId;
        public String programId;
        public String title;
        public String description;
        public Long startTime;
        public Long duration;
        public String thumbnailUri;
        public String contentRating;
        public Long seasonDisplayNumber;
        public Long episodeDisplayNumber;
        public String episodeTitle;

        /**
         * Copies the fields into a new RecordingTimer as they are; the builder can be changed and
         * built again for further timers.
         */
        public final RecordingTimer build() {
            return new RecordingTimer(
                    id,
                    timerId,
                    scheduleId,
                    channelId,
                    isActive,
                    isRepeat,
                    sourceId,
                    programId,
                    title,
                    description,
                    startTime,
                    duration,
                    thumbnailUri,
                    contentRating,
                    seasonDisplayNumber,
                    episodeDisplayNumber,
                    episodeTitle);
        }
    }
}
