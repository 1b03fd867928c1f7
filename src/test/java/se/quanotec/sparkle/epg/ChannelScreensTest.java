package se.quanotec.sparkle.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import java.util.Arrays;

import app.db.ChannelContract;
import app.epg.db.ChannelLoader;
import app.epg2.EpgSource;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The channel screens' switches change the channels the guide loads (ProgramGuideManager's query). */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {
    @Test
    public void aHiddenChannelLeavesTheGuideAndANewCategoryHoldsTheChannelsGivenIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        int plus = billing.BillingManager.plusFlags();
        ChannelLoader guide = new ChannelLoader(context);

        // A new category first (its sync adds the row; with no source yet it ends at once)
        Intent edit = null;
        Activity newCategory = Robolectric.buildActivity(CategoryEditActivity.class).setup().get();
        for (int i = 0; i < 100 && edit == null; i++) {
            idle();
            edit = shadowOf(newCategory).getNextStartedActivity();
        }
        long category = edit.getLongExtra("CATEGORY_ID", 0);
        host.StandIns.listedSource().saveSource(1, 128, true, "Home", "http://127.0.0.1", null, 1, null, null, null, "demo", "secret", null, null, null, null);
        channel(context, "News One", 1);
        long two = channel(context, "News Two", 2);
        click(Robolectric.buildActivity(ChannelsManageActivity.class, new Intent(context, ChannelsManageActivity.class)
                .putExtra("sync_internal", plus)).setup().get(), "News One");
        assertEquals(Arrays.asList(two), guide.queryChannelIds(null, null, null, null));

        click(Robolectric.buildActivity(ChannelsToCategoryActivity.class, new Intent(context, ChannelsToCategoryActivity.class)
                .putExtra("sync_internal", plus).putExtra("category_id", category).putExtra("channel_id", two)).setup().get(), "News Two");
        assertEquals(Arrays.asList(two), guide.queryChannelIds(null, category, null, null));
    }

    @Test
    public void settingTheVisibilityAChannelAlreadyHasKeepsTheNameStoredForIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TvSettings settings = host.StandIns.listedSource();
        settings.saveSource(1, 128, true, "Home", "http://127.0.0.1", null, 1, null, null, null, "demo", "secret", null, null, null, null);
        channel(context, "News One", 1);
        // A name given in the channel editor, stored as the editor stores it
        EpgSource source = ChannelKind.createRecord(context, settings, null, 1);
        app.iptv.model.Channel.Builder named = new app.iptv.model.Channel.Builder();
        named.name = "My News";
        source.getChannelDetails().getChannels().put("1", named.build());
        source.saveChannelDetails();

        // Hidden on the screen: the details now hold false beside the name; hiding it again changes nothing
        click(Robolectric.buildActivity(ChannelsManageActivity.class, new Intent(context, ChannelsManageActivity.class)
                .putExtra("sync_internal", billing.BillingManager.plusFlags())).setup().get(), "News One");
        EpgSource store = ChannelKind.createRecord(context, new TvSettings(context), null, 1);
        assertEquals(Boolean.FALSE, store.getChannelDetails().getChannel("1").getBrowsable());
        boolean stored = ChannelsManageActivity.ChannelsManageFragment.ChannelsPreferenceFragment.setChannelVisibility(store, "1", Boolean.FALSE);
        assertEquals("My News", store.getChannelDetails().getChannel("1").getName());
        assertFalse(stored);
    }

    private static long channel(Context context, String name, int number) {
        ContentValues channel = new ContentValues();
        channel.put("display_name", name);
        channel.put("display_number", String.valueOf(number));
        channel.put("channel_id", String.valueOf(number));
        channel.put("source_id", 1);
        channel.put("browsable", 1);
        return ContentUris.parseId(context.getContentResolver().insert(ChannelContract.CONTENT_URI, channel));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }

    /** Clicks the list row showing the text, as the remote's centre key does. */
    private static void click(Activity activity, String text) throws Exception {
        for (int i = 0; i < 50 && !host.Views.clickRow(activity.getWindow().getDecorView(), text); i++) {
            idle();
        }
        for (int i = 0; i < 10; i++) {
            idle();
        }
    }
}
