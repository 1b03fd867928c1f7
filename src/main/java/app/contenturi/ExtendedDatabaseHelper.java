/*
 * Creates and migrates an SQLite file holding schedules, timers, movies, series, episodes and
 * movie and series categories, with two map tables that link category rows to movie or series
 * rows. The constructor turns on write-ahead logging. onCreate builds every table, index and
 * trigger with IF NOT EXISTS. onUpgrade patches older files with DROP and ALTER statements gated
 * on the old version, then calls onCreate to add whatever is still absent. Some upgrade paths also
 * broadcast an Intent to TaskReceiver through the stored Context.
 */
package app.contenturi;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import se.elvinix.tvlibrary.core.data.TaskReceiver;

public final class ExtendedDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "extended.db";
    /**
     * When this is higher than the version stored in the file, SQLiteOpenHelper calls onUpgrade
     * with the stored value as oldVersion. Raising it needs a matching ALTER block there, because
     * rerunning onCreate never adds columns to a table that already exists.
     */
    private static final int DATABASE_VERSION = 24;

    /**
     * Within this class only onUpgrade reads it, to address and send its broadcast Intents.
     */
    public final Context mContext;

    public ExtendedDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Set in the constructor so the database uses write-ahead logging from its first open,
        // which lets reads proceed while a write is in progress.
        setWriteAheadLoggingEnabled(true);
        mContext = context;
    }

    /**
     * Every statement uses IF NOT EXISTS, so rerunning this on an existing file, as onUpgrade does
     * at its end, creates only what is missing and leaves existing tables, columns and rows as
     * they are.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS schedule (_id INTEGER primary key autoincrement, schedule_id TEXT, channel_id INTEGER, source_id INTEGER, title TEXT, description TEXT, start_time INTEGER, duration INTEGER, pre_margin INTEGER, post_margin INTEGER, weekday_mask INTEGER, genres TEXT, thumbnail_uri TEXT, content_rating TEXT, start_from_season INTEGER, start_from_episode INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS timer (_id INTEGER primary key autoincrement, timer_id TEXT, schedule_id TEXT, channel_id INTEGER, is_active INTEGER, is_repeat INTEGER, source_id INTEGER, program_id TEXT, title TEXT, description TEXT, start_time INTEGER, duration INTEGER, thumbnail_uri TEXT, content_rating TEXT, season_display_number INTEGER, episode_display_number INTEGER, episode_title TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS moviecategory (_id INTEGER primary key autoincrement, movie_category_id TEXT, source_id INTEGER, browsable INTEGER, title TEXT, sort_index INTEGER, sort_order INTEGER, content_rating TEXT, total_items INTEGER, page_size INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS movie (_id INTEGER primary key autoincrement, movie_id TEXT, categories TEXT, page INTEGER, source_id INTEGER, title TEXT, description TEXT, genres TEXT, runtime INTEGER, country TEXT, release_year TEXT, background_image TEXT, image TEXT, directors TEXT, actors TEXT, review_rating TEXT, trailer TEXT, url TEXT, flags TEXT, tmdb_id INTEGER, added INTEGER, watched INTEGER, playback_position INTEGER, last_updated INTEGER )");

        // Map table
        db.execSQL("CREATE TABLE IF NOT EXISTS movie_to_movie_category (movie_category_id INTEGER, movie_id INTEGER, page INTEGER, sort INTEGER, timestamp INTEGER )");

        // Index
        db.execSQL("CREATE INDEX IF NOT EXISTS movie_to_movie_category_full_idx ON movie_to_movie_category (movie_category_id, movie_id, page, sort )");

        // Cascade deletes
        db.execSQL("CREATE TRIGGER IF NOT EXISTS MOVIE_CATEGORY_DELETE_TRIGGER AFTER DELETE ON moviecategory FOR EACH ROW BEGIN DELETE FROM movie_to_movie_category WHERE movie_category_id = OLD._id; END");
        // Map rows hold row _id values, not the TEXT movie_id or movie_category_id columns, so
        // these triggers and the category trigger above match on OLD._id. Deleting a movie or
        // category row removes its map rows, since the map table declares no foreign keys.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS MOVIE_DELETE_TRIGGER AFTER DELETE ON movie FOR EACH ROW BEGIN DELETE FROM movie_to_movie_category WHERE movie_id = OLD._id; END");

        db.execSQL("CREATE TABLE IF NOT EXISTS seriescategory (_id INTEGER primary key autoincrement, series_category_id TEXT, source_id INTEGER, browsable INTEGER, title TEXT, sort_index INTEGER, sort_order INTEGER, content_rating TEXT, total_items INTEGER, page_size INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS series (_id INTEGER primary key autoincrement, series_id TEXT, categories TEXT, page INTEGER, source_id INTEGER, title TEXT, description TEXT, genres TEXT, country TEXT, release_year TEXT, background_image TEXT, image TEXT, directors TEXT, actors TEXT, review_rating TEXT, trailer TEXT, url TEXT, last_modified INTEGER, tmdb_id INTEGER, watched INTEGER, last_updated INTEGER )");

        // Map table
        db.execSQL("CREATE TABLE IF NOT EXISTS series_to_series_category (series_category_id INTEGER, series_id INTEGER, page INTEGER, sort INTEGER, timestamp INTEGER )");

        // Index
        db.execSQL("CREATE INDEX IF NOT EXISTS series_to_series_category_full_idx ON series_to_series_category (series_category_id, series_id, page, sort )");

        // Cascade deletes
        db.execSQL("CREATE TRIGGER IF NOT EXISTS SERIES_CATEGORY_DELETE_TRIGGER AFTER DELETE ON seriescategory FOR EACH ROW BEGIN DELETE FROM series_to_series_category WHERE series_category_id = OLD._id; END");
        // Same cleanup for series: deleting a series or series category row removes its map rows,
        // matched on the row _id.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS SERIES_DELETE_TRIGGER AFTER DELETE ON series FOR EACH ROW BEGIN DELETE FROM series_to_series_category WHERE series_id = OLD._id; END");

        // series_id here holds the parent series row _id. A single delete on series fires both
        // SERIES_DELETE_TRIGGER and the trigger below, so map rows and episodes are cleared
        // together.
        db.execSQL("CREATE TABLE IF NOT EXISTS seriesepisode (_id INTEGER primary key autoincrement, series_episode_id TEXT, series_id INTEGER, season TEXT, episode_num TEXT, title TEXT, description TEXT, runtime INTEGER, release_date TEXT, review_rating TEXT, image TEXT, url TEXT, flags TEXT, tmdb_id INTEGER, watched INTEGER, watched_time INTEGER, playback_position INTEGER )");

        // Cascade deletes
        db.execSQL("CREATE TRIGGER IF NOT EXISTS SERIES_EPISODE_DELETE_TRIGGER AFTER DELETE ON series FOR EACH ROW BEGIN DELETE FROM seriesepisode WHERE series_id = OLD._id;END");
    }

    /**
     * Blocks are keyed on the version the file starts from rather than applied one step at a time.
     * Each range must therefore cover exactly the versions whose table lacks that column: ADD
     * COLUMN on a column that already exists, or on a table that does not, throws and the upgrade
     * fails.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower; if this check
        // fails nothing runs, not even onCreate.
        if (newVersion > oldVersion) {
            // Timer tables from before version 5 are dropped with their rows rather than altered,
            // and come back from onCreate with the full current columns.
            if (oldVersion < 5)
                db.execSQL("DROP TABLE IF EXISTS timer");
            // Version 5 files lose these three tables and all their rows. Every later ALTER on
            // movie, series or seriesepisode therefore starts at 6, because altering a dropped
            // table would fail.
            if (oldVersion == 5) {
                db.execSQL("DROP TABLE IF EXISTS movie");
                db.execSQL("DROP TABLE IF EXISTS seriesepisode");
                db.execSQL("DROP TABLE IF EXISTS series");
            }
            if (oldVersion >= 5 && oldVersion < 8) {
                db.execSQL("ALTER TABLE moviecategory ADD COLUMN browsable INTEGER");
                db.execSQL("ALTER TABLE seriescategory ADD COLUMN browsable INTEGER");
            }
            if (oldVersion >= 6 && oldVersion < 11) {
                db.execSQL("ALTER TABLE series ADD COLUMN watched_time INTEGER");
            }
            if (oldVersion >= 6 && oldVersion < 13) {
                db.execSQL("ALTER TABLE movie ADD COLUMN page INTEGER");
                db.execSQL("ALTER TABLE series ADD COLUMN page INTEGER");
            }
            // Version 15
            if (oldVersion >= 5 && oldVersion < 15) {
                db.execSQL("ALTER TABLE moviecategory ADD COLUMN sort_index INTEGER");
                db.execSQL("ALTER TABLE moviecategory ADD COLUMN sort_order INTEGER");
                db.execSQL("ALTER TABLE seriescategory ADD COLUMN sort_index INTEGER");
                db.execSQL("ALTER TABLE seriescategory ADD COLUMN sort_order INTEGER");
            }
            // Version 16
            if (oldVersion >= 4 && oldVersion < 16) {
                // The schedule blocks start at version 4, one below the category blocks, so a
                // version 4 file also gains these columns while files older than 4 get none here.
                db.execSQL("ALTER TABLE schedule ADD COLUMN start_time INTEGER");
                db.execSQL("ALTER TABLE schedule ADD COLUMN duration INTEGER");
                db.execSQL("ALTER TABLE schedule ADD COLUMN pre_margin INTEGER");
                db.execSQL("ALTER TABLE schedule ADD COLUMN post_margin INTEGER");
                db.execSQL("ALTER TABLE schedule ADD COLUMN weekday_mask INTEGER");
            }
            // Version 18
            if (oldVersion >= 5 && oldVersion < 18) {
                db.execSQL("ALTER TABLE moviecategory ADD COLUMN content_rating TEXT");
                db.execSQL("ALTER TABLE seriescategory ADD COLUMN content_rating TEXT");
            }
            // Version 19
            if (oldVersion >= 4 && oldVersion < 19) {
                db.execSQL("ALTER TABLE schedule ADD COLUMN content_rating TEXT");
                // Skipped below 5 because that timer table was dropped above, and onCreate
                // recreates it with content_rating.
                if (oldVersion >= 5)
                    db.execSQL("ALTER TABLE timer ADD COLUMN content_rating TEXT");
            }
            // Version 20
            if (oldVersion >= 6 && oldVersion < 20) {
                db.execSQL("ALTER TABLE series ADD COLUMN url TEXT");
            }
            // Version 21
            if (oldVersion >= 7 && oldVersion < 21) {
                // Request a database update task
                Intent intent = new Intent(mContext, TaskReceiver.class);
                // The extra holds oldVersion, the version being upgraded from. Files from 7 to 20
                // also match the version 23 block, so they send two broadcasts: from 20, one goes
                // here and one there, both carrying 20. From 21 or 22 only the second is sent.
                intent.putExtra("sync_database_update_new_version", oldVersion);
                intent.setAction("se.elvinix.intent.TASK_START_DATABASE_UPDATE");
                mContext.sendBroadcast(intent);
            }
            // Version 22
            if (oldVersion >= 6 && oldVersion < 22) {
                db.execSQL("ALTER TABLE movie ADD COLUMN country TEXT");
                db.execSQL("ALTER TABLE movie ADD COLUMN tmdb_id INTEGER");
                db.execSQL("ALTER TABLE series ADD COLUMN country TEXT");
                db.execSQL("ALTER TABLE series ADD COLUMN tmdb_id INTEGER");
                db.execSQL("ALTER TABLE seriesepisode ADD COLUMN tmdb_id INTEGER");
            }
            // Version 23
            if (oldVersion >= 7 && oldVersion < 23) {
                // Request a database update task
                Intent intent = new Intent(mContext, TaskReceiver.class);
                intent.putExtra("sync_database_update_new_version", oldVersion);
                intent.setAction("se.elvinix.intent.TASK_START_DATABASE_UPDATE");
                mContext.sendBroadcast(intent);
                db.execSQL("ALTER TABLE movie ADD COLUMN categories TEXT");
                db.execSQL("ALTER TABLE movie ADD COLUMN trailer TEXT");
                db.execSQL("ALTER TABLE moviecategory ADD COLUMN total_items INTEGER");
                db.execSQL("ALTER TABLE moviecategory ADD COLUMN page_size INTEGER");
                db.execSQL("ALTER TABLE series ADD COLUMN categories TEXT");
                db.execSQL("ALTER TABLE series ADD COLUMN trailer TEXT");
                db.execSQL("ALTER TABLE seriescategory ADD COLUMN total_items INTEGER");
                db.execSQL("ALTER TABLE seriescategory ADD COLUMN page_size INTEGER");
            }
            // Versions 5 and 6 skip the block above but lack its columns too (5 gets its movie
            // and series tables from onCreate). Nothing is broadcast for them.
            if (oldVersion == 5 || oldVersion == 6) {
                db.execSQL("ALTER TABLE moviecategory ADD COLUMN total_items INTEGER");
                db.execSQL("ALTER TABLE moviecategory ADD COLUMN page_size INTEGER");
                db.execSQL("ALTER TABLE seriescategory ADD COLUMN total_items INTEGER");
                db.execSQL("ALTER TABLE seriescategory ADD COLUMN page_size INTEGER");
            }
            if (oldVersion == 6) {
                db.execSQL("ALTER TABLE movie ADD COLUMN categories TEXT");
                db.execSQL("ALTER TABLE movie ADD COLUMN trailer TEXT");
                db.execSQL("ALTER TABLE series ADD COLUMN categories TEXT");
                db.execSQL("ALTER TABLE series ADD COLUMN trailer TEXT");
            }
            // Version 24
            if (oldVersion >= 6 && oldVersion < 24) {
                // From 23 this is the only block that runs, adding watched to all three tables.
                // From 5 it is skipped, because onCreate rebuilds those tables with watched.
                db.execSQL("ALTER TABLE movie ADD COLUMN watched INTEGER");
                db.execSQL("ALTER TABLE series ADD COLUMN watched INTEGER");
                db.execSQL("ALTER TABLE seriesepisode ADD COLUMN watched INTEGER");
            }

            // Runs last so that the tables dropped above, and any table, index or trigger the file
            // lacks, are created after all the ALTERs, with the current column set.
            onCreate(db);
        }
    }
}
