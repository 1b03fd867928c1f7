package se.elvinix.tvlibrary.app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.db.CategoryContract;
import app.db.ChannelContract;
import app.db.ChannelToCategoryContract;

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

    @Test
    public void deletingChannelsThroughACategoryFilterRemovesOnlyThatCategorysChannels() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long[] categories = new long[2];
        long[] channels = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues category = new ContentValues();
            category.put("name", "Category " + i);
            category.put("source_id", 128);
            categories[i] = ContentUris.parseId(resolver.insert(CategoryContract.CONTENT_URI, category));
            ContentValues channel = new ContentValues();
            channel.put("display_name", "Channel " + i);
            channel.put("source_id", 128);
            channels[i] = ContentUris.parseId(resolver.insert(ChannelContract.CONTENT_URI, channel));
            ContentValues link = new ContentValues();
            link.put("category_id", categories[i]);
            link.put("channel_id", channels[i]);
            resolver.insert(ChannelToCategoryContract.CONTENT_URI, link);
        }

        assertEquals(1, resolver.delete(ChannelContract.buildFilterUri(null, null, categories[0],
                null, null, null, null), null, null));
        try (Cursor cursor = resolver.query(ChannelContract.CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(channels[1], cursor.getLong(0));
        }
    }
}
