package se.elvinix.tvlibrary.app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.db.ChannelContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbContentProviderTest {
    @Test
    public void aChannelInsertedThroughTheProviderIsQueriedBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("display_name", "News One");
        values.put("display_number", "1");
        values.put("source_id", 128);
        values.put("browsable", 1);
        Uri inserted = resolver.insert(ChannelContract.CONTENT_URI, values);
        long id = ContentUris.parseId(inserted);
        assertTrue(id > 0);

        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id),
                new String[] {"display_name", "source_id"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("News One", cursor.getString(0));
            assertEquals(128, cursor.getInt(1));
        }
    }
}
