/*
 * Creates and migrates the local SQLite schema for categories, channels, their many-to-many links,
 * guide programs and recorded programs. onCreate builds tables, indexes and triggers with IF NOT
 * EXISTS, and onUpgrade adds columns step by step and then calls onCreate. Deletes cascade through
 * triggers, not foreign keys.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares the stored version with the one given here to choose between
     * onCreate and onUpgrade.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // IF NOT EXISTS lets onUpgrade rerun this method on a populated database without failing;
        // existing tables keep their columns.
        database.execSQL("CREATE TABLE IF NOT EXISTS category (_id INTEGER primary key autoincrement, source_id INTEGER, browsable INTEGER, category_id TEXT, name TEXT, sort_index INTEGER, sort_order INTEGER, content_rating TEXT )");
        database.execSQL("CREATE TABLE IF NOT EXISTS channel (_id INTEGER primary key autoincrement, channel_id TEXT, epg_id TEXT, browsable INTEGER, display_number TEXT, display_name TEXT, source_id INTEGER, categories TEXT, timeshift_prohibited INTEGER, recording_prohibited INTEGER, watched_time INTEGER, watched_category INTEGER, logotype TEXT, logotype_style INTEGER, content_rating TEXT, catchup_days INTEGER, video_track_id TEXT, audio_track_id TEXT, subtitle_track_id TEXT, epg_shift_time INTEGER, sort_index INTEGER, sort_order INTEGER, last_updated INTEGER )");
        // Link table with no primary key; the composite index below serves lookups by category, or
        // by category and channel together.
        database.execSQL("CREATE TABLE IF NOT EXISTS channel_to_category (category_id INTEGER, channel_id INTEGER )");
        database.execSQL("CREATE INDEX IF NOT EXISTS channel_to_category_full_idx ON channel_to_category (category_id, channel_id )");
        // channel_id here is an INTEGER matching channel._id, which the delete trigger relies on.
        database.execSQL("CREATE TABLE IF NOT EXISTS program (_id INTEGER primary key autoincrement, program_id TEXT, channel_id INTEGER, source_channel_id TEXT, source_id INTEGER, title TEXT, episode_title TEXT, season INTEGER, episode INTEGER, description TEXT, genres TEXT, start_time INTEGER, end_time INTEGER, recording_prohibited INTEGER, image TEXT, series INTEGER, content_rating TEXT, review_rating TEXT, catchup INTEGER, catchup_id TEXT )");
        database.execSQL("CREATE INDEX IF NOT EXISTS program_channel_idx ON program (channel_id )");
        database.execSQL("CREATE TABLE IF NOT EXISTS recorded_program (_id INTEGER primary key autoincrement, recording_id TEXT, source_id INTEGER, channel_id INTEGER, title TEXT, episode_title TEXT, url TEXT, start_time INTEGER, end_time INTEGER, duration INTEGER, description TEXT, image TEXT, genres TEXT, content_rating TEXT, season INTEGER, episode INTEGER, schedule_id TEXT, added INTEGER, watched_time INTEGER, playback_position INTEGER )");
        // Deleting category row 5 removes every channel_to_category row with category_id 5.
        database.execSQL("CREATE TRIGGER IF NOT EXISTS CATEGORY_DELETE_TRIGGER AFTER DELETE ON category FOR EACH ROW BEGIN DELETE FROM channel_to_category WHERE category_id = OLD._id; END");
        // Deleting a channel removes its programs and links; recorded_program rows are left
        // untouched.
        database.execSQL("CREATE TRIGGER IF NOT EXISTS CHANNEL_DELETE_TRIGGER AFTER DELETE ON channel FOR EACH ROW BEGIN DELETE FROM program WHERE channel_id = OLD._id; DELETE FROM channel_to_category WHERE channel_id = OLD._id; END");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Steps are cumulative and ordered: a database at version 5 runs the blocks guarded by
            // 6 through 11 in sequence. ALTER TABLE fails on an existing column, so each block
            // must run only below its threshold.
            if (oldVersion < 2) {
                database.execSQL("ALTER TABLE category ADD COLUMN browsable INTEGER");
                database.execSQL("ALTER TABLE channel ADD COLUMN epg_shift_time INTEGER");
            }
            if (oldVersion < 3) {
                database.execSQL("ALTER TABLE channel ADD COLUMN sort_order INTEGER");
            }
            if (oldVersion < 4) {
                database.execSQL("ALTER TABLE category ADD COLUMN sort_order INTEGER");
            }
            if (oldVersion < 5) {
                database.execSQL("ALTER TABLE channel ADD COLUMN last_updated INTEGER");
            }
            if (oldVersion < 6) {
                database.execSQL("ALTER TABLE category ADD COLUMN sort_index INTEGER");
                database.execSQL("ALTER TABLE channel ADD COLUMN watched_category INTEGER");
            }
            if (oldVersion < 7) {
                // IF NOT EXISTS makes repeating onCreate's index statements harmless.
                database.execSQL("CREATE INDEX IF NOT EXISTS channel_to_category_full_idx ON channel_to_category (category_id, channel_id )");
                database.execSQL("CREATE INDEX IF NOT EXISTS program_channel_idx ON program (channel_id )");
            }
            if (oldVersion < 8) {
                database.execSQL("ALTER TABLE category ADD COLUMN content_rating TEXT");
                database.execSQL("ALTER TABLE channel ADD COLUMN content_rating TEXT");
            }
            if (oldVersion < 9) {
                database.execSQL("ALTER TABLE channel ADD COLUMN video_track_id TEXT");
            }
            if (oldVersion < 10) {
                database.execSQL("ALTER TABLE channel ADD COLUMN logotype_style INTEGER");
            }
            if (oldVersion < 11) {
                database.execSQL("ALTER TABLE channel ADD COLUMN sort_index INTEGER");
            }
            // Creates any table, index or trigger still missing, but adds no columns to tables
            // that already exist.
            onCreate(database);
        }
    }
}
