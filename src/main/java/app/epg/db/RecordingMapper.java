/*
 * Turns a ChannelItem holding a recording into values for the recording columns. It also supplies
 * a builder whose two named setters fill the fields behind the watched_time and playback_position
 * columns.
 */
package app.epg.db;

import android.content.ContentValues;
import android.media.tv.TvContract;

import java.util.concurrent.TimeUnit;

import app.catalog.provider.ChannelItem;

public final class RecordingMapper {
    public static ContentValues toContentValues(ChannelItem program) {
        ContentValues values = new ContentValues();

        // -1 marks an unsaved recording, so _id is written only for any other id.
        if (program.rowId != -1) {
            values.put("_id", program.rowId);
        }

        values.put("recording_id", program.title);
        values.put("source_id", program.programId);
        values.put("channel_id", program.sequenceNumber);
        values.put("title", program.description);
        values.put("episode_title", program.thumbnailUri);
        values.put("url", program.posterArtUri);
        values.put("start_time", program.sortKey);
        values.put("end_time", program.lastPlaybackPosition);
        values.put("duration", program.startTime);
        values.put("description", program.country);
        values.put("image", program.releaseYear);
        // Genres are encoded from the cast field; a null cast writes null.
        values.put("genres", program.cast != null ? TvContract.Programs.Genres.encode(program.cast) : null);
        values.put("content_rating", program.previewVideoUri);
        values.put("season", program.endTime);
        values.put("episode", program.releaseTime);
        values.put("schedule_id", program.intentUri);
        // added is one day before durationMillis: 1,000,000,000 gives 913,600,000, since a day is
        // 86,400,000 ms. A null durationMillis stays null.
        values.put("added", program.durationMillis != null ? program.durationMillis - TimeUnit.DAYS.toMillis(1) : null);
        values.put("watched_time", program.internalProviderFlag);
        values.put("playback_position", program.weight);

        return values;
    }

    public static final class RecordingBuilder extends ChannelItem.ChannelItemBuilder<RecordingBuilder> {

        public RecordingBuilder() {
            // The builder starts at row id -1, the unsaved marker that toContentValues checks.
            rowId = -1L;
        }

        /** The time the recording was last watched (column watched_time). */
        public final RecordingBuilder setLastWatched(Long time) {
            // internalProviderFlag is the field toContentValues writes to watched_time.
            return setInternalProviderFlag(time);
        }

        /** The position playback last reached (column playback_position). */
        public final RecordingBuilder setLastPlaybackPosition(Long position) {
            // weight is the field toContentValues writes to playback_position.
            return setWeight(position);
        }
    }
}
