package app.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.contenturi.ExtendedDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private static long insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return db.insertOrThrow(table, null, values);
    }

    @Test
    public void deletingAChannelOrCategoryTakesItsProgramsAndLinksAlong() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "base.db", null, 11).getWritableDatabase();
        long news = insert(db, "channel", "display_name", "News", "source_id", 1);
        long sport = insert(db, "channel", "display_name", "Sport", "source_id", 1);
        long category = insert(db, "category", "name", "Favourites", "source_id", 1);
        insert(db, "program", "channel_id", news, "title", "Headlines");
        insert(db, "program", "channel_id", sport, "title", "Match");
        insert(db, "channel_to_category", "category_id", category, "channel_id", news);
        insert(db, "channel_to_category", "category_id", category, "channel_id", sport);

        db.delete("channel", "_id = ?", new String[] {String.valueOf(news)});
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "program"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "channel_to_category"));

        db.delete("category", "_id = ?", new String[] {String.valueOf(category)});
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "channel_to_category"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "program"));
    }

    @Test
    public void anOldDatabaseIsUpgradedToTheCurrentColumns() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE category (_id INTEGER primary key autoincrement, source_id INTEGER, category_id TEXT, name TEXT)");
        db.execSQL("CREATE TABLE channel (_id INTEGER primary key autoincrement, channel_id TEXT, epg_id TEXT, browsable INTEGER, display_number TEXT, display_name TEXT, source_id INTEGER, categories TEXT, timeshift_prohibited INTEGER, recording_prohibited INTEGER, watched_time INTEGER, logotype TEXT, catchup_days INTEGER, audio_track_id TEXT, subtitle_track_id TEXT)");
        db.execSQL("CREATE TABLE channel_to_category (category_id INTEGER, channel_id INTEGER)");
        db.execSQL("CREATE TABLE program (_id INTEGER primary key autoincrement, channel_id INTEGER, title TEXT)");
        new DatabaseHelper(RuntimeEnvironment.getApplication(), null, null, 11).onUpgrade(db, 1, 11);
        insert(db, "channel", "display_name", "News", "sort_index", 3, "logotype_style", 1, "video_track_id", "v", "last_updated", 5);
        insert(db, "category", "name", "Kids", "browsable", 1, "sort_index", 2, "content_rating", "PG");
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "channel", "sort_index = 3"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "category", "content_rating = 'PG'"));
    }

    @Test
    public void anExtendedDatabaseOfVersion4Or5IsUpgradedToTheCurrentColumns() {
        ExtendedDatabaseHelper helper = new ExtendedDatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase v4 = SQLiteDatabase.create(null);
        v4.execSQL("CREATE TABLE schedule (_id INTEGER primary key autoincrement, schedule_id TEXT, channel_id INTEGER, source_id INTEGER, title TEXT)");
        v4.execSQL("CREATE TABLE timer (_id INTEGER primary key autoincrement, timer_id TEXT, title TEXT)");
        helper.onUpgrade(v4, 4, 24);
        insert(v4, "timer", "title", "Match", "content_rating", "PG");
        insert(v4, "schedule", "title", "Match", "start_time", 5, "content_rating", "PG");

        SQLiteDatabase v5 = SQLiteDatabase.create(null);
        v5.execSQL("CREATE TABLE schedule (_id INTEGER primary key autoincrement, schedule_id TEXT, channel_id INTEGER, source_id INTEGER, title TEXT)");
        v5.execSQL("CREATE TABLE timer (_id INTEGER primary key autoincrement, timer_id TEXT, title TEXT)");
        v5.execSQL("CREATE TABLE moviecategory (_id INTEGER primary key autoincrement, movie_category_id TEXT, source_id INTEGER, title TEXT)");
        v5.execSQL("CREATE TABLE seriescategory (_id INTEGER primary key autoincrement, series_category_id TEXT, source_id INTEGER, title TEXT)");
        v5.execSQL("CREATE TABLE movie (_id INTEGER primary key autoincrement, movie_id TEXT, title TEXT)");
        v5.execSQL("CREATE TABLE series (_id INTEGER primary key autoincrement, series_id TEXT, title TEXT)");
        v5.execSQL("CREATE TABLE seriesepisode (_id INTEGER primary key autoincrement, series_id INTEGER, title TEXT)");
        helper.onUpgrade(v5, 5, 24);
        insert(v5, "movie", "title", "A Film", "page", 1, "country", "SE", "watched", 1);
        insert(v5, "series", "title", "A Show", "url", "u", "watched", 1);
        insert(v5, "timer", "title", "Match", "content_rating", "PG");
        insert(v5, "moviecategory", "title", "Drama", "browsable", 1, "content_rating", "PG", "page_size", 50);
        assertEquals(1, DatabaseUtils.queryNumEntries(v5, "movie", "page = 1"));
    }
}
