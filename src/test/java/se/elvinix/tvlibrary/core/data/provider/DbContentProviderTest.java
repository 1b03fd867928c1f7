package se.elvinix.tvlibrary.core.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.contenturi.MovieContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbContentProviderTest {
    @Test
    public void aMovieInsertedThroughTheExtendedProviderIsQueriedBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("movie_id", "100");
        values.put("source_id", 128);
        values.put("title", "A Film");
        Uri inserted = resolver.insert(MovieContract.movieUri, values);
        assertTrue(ContentUris.parseId(inserted) > 0);

        try (Cursor cursor = resolver.query(inserted, new String[] {"title", "source_id"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("A Film", cursor.getString(0));
            assertEquals(128, cursor.getInt(1));
        }
    }
}
