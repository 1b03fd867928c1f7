package app.epg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;


import app.db.ChannelContract;
import app.db.ProgramContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.quanotec.sparkle.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ListGuideTest {
    @Test
    public void choosingAChannelInTheListGuideTunesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        host.StandIns.listedSource().saveSource(1, 128, true, "Home", "http://127.0.0.1", null, 1, null, null, null, "demo", "secret", null, null, null, null);
        channel(context, "News One", 1);
        long two = channel(context, "News Two", 2);
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        EpgPlaybackFragment tv = Robolectric.buildActivity(MainActivity.class).setup().get().findTvFragment();
        for (int i = 0; i < 300 && !ContentUris.withAppendedId(ChannelContract.CONTENT_URI, two).equals(tv.currentUri); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            if (i == 20) {
                tv.showChannelGuide();
            } else if (i > 20 && tv.getView() != null) {
                host.Views.clickRow(tv.getView().getRootView(), "News Two");
            }
        }
        assertEquals(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, two), tv.currentUri);
    }

    private static long channel(Context context, String name, int number) {
        ContentValues channel = new ContentValues();
        channel.put("display_name", name);
        channel.put("display_number", String.valueOf(number));
        channel.put("channel_id", String.valueOf(number));
        channel.put("source_id", 1);
        channel.put("browsable", 1);
        long id = ContentUris.parseId(context.getContentResolver().insert(ChannelContract.CONTENT_URI, channel));
        ContentValues program = new ContentValues();
        program.put("channel_id", id);
        program.put("source_id", 1);
        program.put("title", name + " now");
        program.put("start_time", System.currentTimeMillis() - 600000);
        program.put("end_time", System.currentTimeMillis() + 3000000);
        context.getContentResolver().insert(ProgramContract.CONTENT_URI, program);
        return id;
    }
}
