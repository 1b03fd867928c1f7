/*
 * Converts program rows between ContentItem objects and content-provider values. toContentValues
 * writes each field into a fixed program column. queryPrograms reads the same columns back in
 * start_time order through a ProgramBuilder and passes each built item to the consumer. The
 * column-to-field pairing is the same both ways, except that the reader decodes genres into both
 * cast and genres. A row id of -1 marks an item with no stored row.
 */
package app.epg.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import app.catalog.provider.ContentItem;

public final class ProgramMapper {
    /**
     * queryPrograms reads by index, so this order must match the indices used there; inserting or
     * reordering a name shifts every later read.
     */
    private static final String[] PROGRAM_PROJECTION = {
            "_id",
            "program_id",
            "channel_id",
            "source_channel_id",
            "source_id",
            "title",
            "episode_title",
            "season",
            "episode",
            "description",
            "genres",
            "start_time",
            "end_time",
            "image",
            "series",
            "content_rating",
            "review_rating",
            "catchup",
            "catchup_id",
            "recording_prohibited"
    };

    public static ContentValues toContentValues(ContentItem program) {
        ContentValues values = new ContentValues();

        // -1 means the item has no row yet, so _id is left out; any other id is written.
        if (program.rowId != -1) {
            values.put("_id", program.rowId);
        }

        values.put("program_id", program.contentId);
        values.put("channel_id", program.channelId);
        values.put("source_channel_id", program.movieId);
        values.put("source_id", program.categoryId);
        values.put("title", program.title);
        values.put("episode_title", program.description);
        values.put("season", program.startTime);
        values.put("episode", program.endTime);
        values.put("description", program.posterArtUri);
        values.put("genres", program.genres != null ? TvContract.Programs.Genres.encode(program.genres) : null);
        values.put("start_time", program.sortKey);
        values.put("end_time", program.durationMillis);
        values.put("image", program.previewVideoUri);
        // Both flags are written as 1 only for TRUE; FALSE and null both become 0.
        values.put("series", program.browsable != null && program.browsable ? 1 : 0);
        values.put("content_rating", program.trailerUri);
        values.put("review_rating", program.intentUri);
        values.put("catchup", program.watchNext != null && program.watchNext ? 1 : 0);
        values.put("catchup_id", program.internalProviderId);
        values.put("recording_prohibited", program.lastPlaybackPosition);

        return values;
    }

    public static void queryPrograms(Uri uri, ContentResolver resolver, ContentItem.ContentConsumer consumer) {
        Cursor cursor = null;
        // An IllegalStateException from the cursor or the consumer ends the scan silently. Items
        // already delivered stay delivered, and finally still closes the cursor.
        try {
            cursor = resolver.query(
                    uri,
                    PROGRAM_PROJECTION,
                    null,
                    null,
                    "program.start_time");
            // A null cursor ends the loop at once, so the consumer receives nothing.
            while (cursor != null && cursor.moveToNext()) {
                ProgramBuilder builder = new ProgramBuilder();
                builder.rowId = cursor.getLong(0);
                builder.contentId = cursor.getString(1);
                builder.channelId = cursor.getLong(2);
                builder.movieId = cursor.getString(3);
                builder.categoryId = cursor.getLong(4);
                builder.title = cursor.getString(5);
                builder.description = cursor.getString(6);
                ContentItem.ContentItemBuilder<ProgramBuilder> timedBuilder = builder
                        .setStartTime(cursor.getLong(7))
                        .setEndTime(cursor.getLong(8));
                timedBuilder.posterArtUri = cursor.getString(9);
                // The genres column, index 10, is decoded twice, filling both cast and genres from
                // the same text.
                timedBuilder.cast = cursor.getString(10) != null ? TvContract.Programs.Genres.decode(cursor.getString(10)) : null;
                timedBuilder.genres = cursor.getString(10) != null ? TvContract.Programs.Genres.decode(cursor.getString(10)) : null;
                timedBuilder.sortKey = cursor.getLong(11);
                timedBuilder.durationMillis = cursor.getLong(12);
                timedBuilder.previewVideoUri = cursor.getString(13);
                // On reading, series 1 gives TRUE and anything else gives null, while catchup
                // gives a plain boolean. So a browsable written as FALSE comes back as null.
                timedBuilder.browsable = cursor.getLong(14) == 1L ? Boolean.TRUE : null;
                timedBuilder.trailerUri = cursor.getString(15);
                timedBuilder.intentUri = cursor.getString(16);
                timedBuilder.watchNext = cursor.getInt(17) == 1;
                timedBuilder.internalProviderId = cursor.getString(18);
                timedBuilder.lastPlaybackPosition = cursor.getLong(19);
                consumer.accept(timedBuilder.build());
            }
        } catch (IllegalStateException e) {
            // Ignored.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static final class ProgramBuilder extends ContentItem.ContentItemBuilder<ProgramBuilder> {

        public ProgramBuilder() {
            // Starting at -1 makes a built item count as unsaved in toContentValues until a row id
            // is set.
            rowId = -1L;
        }
    }
}
