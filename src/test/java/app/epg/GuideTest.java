package app.epg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db.ChannelContract;
import app.db.ProgramContract;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.quanotec.sparkle.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Test
    public void theGridGuideShowsTheChannelsWithTheirProgramsNow() throws Exception {
        String texts = openGuide(false);
        assertTrue(texts, texts.startsWith("ProgramGuideFragment2|") && texts.contains("|1|News One|") && texts.contains("|Morning news|"));
    }

    @Test
    public void theListGuideShowsTheSelectedChannelsPrograms() throws Exception {
        String texts = openGuide(true);
        assertTrue(texts, texts.startsWith("ChannelGuideFragment|") && texts.contains("|1|News One|") && texts.contains("|Morning news|"));
    }

    @Test
    public void aHeldBackOnTheGridGuideLeavesItOpenOnRelease() throws Exception {
        // Without the source and category lists beside the grid, focus stays on the program while back is held
        new app.settings.TvSettings(RuntimeEnvironment.getApplication()).preferences.edit().putBoolean("show_sources_filter", false).putBoolean("show_categories_filter", false).commit();
        openGuide(false, GuideTest::holdBack);
    }

    @Test
    public void aHeldBackThatMovesFocusToTheGuidesListsLeavesItOpenOnRelease() throws Exception {
        openGuide(false, GuideTest::holdBack);
    }

    /** Back held on the current program past the long-press timeout, auto-repeating every key repeat delay, then released. */
    private static void holdBack(MainActivity activity) {
        ((ViewGroup) activity.findViewById(se.quanotec.sparkle.R.id.programs_row)).getChildAt(1).requestFocus();
        long down = SystemClock.uptimeMillis();
        for (int repeat = 0; repeat < 20; repeat++) {
            activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeat));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(repeat == 0 ? ViewConfiguration.getLongPressTimeout() : ViewConfiguration.getKeyRepeatDelay()));
        }
        activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the release of a long press closed the guide", activity.findTvFragment().getParentFragmentManager().findFragmentByTag("epg_tag"));
    }

    private static String openGuide(boolean list) throws Exception {
        return openGuide(list, activity -> {});
    }

    /** A source with one channel and its program now, the live screen, then the guide it opens; whileOpen acts on it before back closes it. */
    private static String openGuide(boolean list, Consumer<MainActivity> whileOpen) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        host.StandIns.listedSource().saveSource(1, 128, true, "Home", "http://127.0.0.1", null, 1, null, null, null, "demo", "secret", null, null, null, null);
        ContentValues channel = new ContentValues();
        channel.put("display_name", "News One");
        channel.put("display_number", "1");
        channel.put("channel_id", "1");
        channel.put("source_id", 1);
        channel.put("browsable", 1);
        long channelId = ContentUris.parseId(context.getContentResolver().insert(ChannelContract.CONTENT_URI, channel));
        ContentValues program = new ContentValues();
        program.put("channel_id", channelId);
        program.put("source_id", 1);
        program.put("title", "Morning news");
        program.put("start_time", System.currentTimeMillis() - 600000);
        program.put("end_time", System.currentTimeMillis() + 3000000);
        context.getContentResolver().insert(ProgramContract.CONTENT_URI, program);

        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < 300 && texts.indexOf("|Morning news|") < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            if (i == 20 && list) {
                activity.findTvFragment().showChannelGuide();
            } else if (i == 20) {
                activity.findTvFragment().showProgramGuide();
            }
            Fragment guide = i < 20 ? null : activity.findTvFragment().getParentFragmentManager().findFragmentByTag("epg_tag");
            texts.setLength(0);
            if (guide != null && guide.getView() != null) {
                collect(guide.getView(), texts.append(guide.getClass().getSimpleName()).append('|'));
            }
        }
        whileOpen.accept(activity);
        // Back closes it
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findTvFragment().getParentFragmentManager().findFragmentByTag("epg_tag"));
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
