package se.quanotec.sparkle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import androidx.leanback.widget.ListRow;

import app.db.ChannelContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.elvinix.tvlibrary.core.ui.GlobalSearchActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Test
    public void aChannelInBaseDbIsFoundByAWordOfItsName() throws Exception {
        ContentValues values = new ContentValues();
        values.put("display_name", "Nature World");
        values.put("display_number", "7");
        values.put("source_id", 128);
        values.put("browsable", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ChannelContract.CONTENT_URI, values);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("type", 31);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        GlobalSearchActivity.GlobalSearchFragment fragment = (GlobalSearchActivity.GlobalSearchFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.global_search);
        fragment.setSearchQuery("World", true);
        for (int i = 0; i < 500 && fragment.rowsAdapter.size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        ListRow row = (ListRow) fragment.rowsAdapter.get(0);
        assertEquals("Channels", row.getHeaderItem().getName());
        assertEquals("Nature World", ((app.catalog.provider.Channel) row.getAdapter().get(0)).displayName);
    }
}
