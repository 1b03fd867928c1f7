package se.quanotec.sparkle.epg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import app.db.CategoryContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryEditActivityTest {
    @Test
    public void withoutACategoryItAddsOneThroughTheCategoriesSyncAndOpensItsEditor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        CategoryEditActivity activity = Robolectric.buildActivity(CategoryEditActivity.class).setup().get();
        Intent editor = null;
        for (int i = 0; i < 100 && editor == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            editor = shadowOf(activity).getNextStartedActivity();
        }
        try (Cursor cursor = context.getContentResolver().query(CategoryContract.CONTENT_URI, new String[] {"_id"}, "name = ?", new String[] {"New category"}, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getCount());
            assertEquals(cursor.getLong(0), editor.getLongExtra("CATEGORY_ID", 0));
        }
    }
}
