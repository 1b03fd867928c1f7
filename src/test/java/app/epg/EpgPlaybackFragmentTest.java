package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.Player;

import java.time.Duration;

import app.db.ChannelContract;
import app.settings.TvSettings;
import se.elvinix.tvlibrary.core.ui.PlayerActivityTest;
import se.quanotec.sparkle.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EpgPlaybackFragmentTest {
    static Uri channel(Context context, String number) {
        ContentValues values = new ContentValues();
        values.put("channel_id", number);
        values.put("display_number", number);
        values.put("display_name", "News " + number);
        values.put("source_id", 1);
        values.put("browsable", 1);
        return ContentUris.withAppendedId(ChannelContract.CONTENT_URI,
                ContentUris.parseId(context.getContentResolver().insert(ChannelContract.CONTENT_URI, values)));
    }

    /** Runs the app until its player is ready on uri. */
    static void playing(EpgPlaybackFragment[] fragment, MainActivity activity, Uri uri) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            fragment[0] = activity.findTvFragment();
            if (fragment[0] != null && uri.equals(fragment[0].player.uri.buildUpon().clearQuery().build())
                    && fragment[0].mediaPlayer.getPlaybackState() == Player.STATE_READY)
                return;
            Thread.sleep(20);
        }
        assertEquals(uri, fragment[0].player.uri.buildUpon().clearQuery().build());
        assertEquals(Player.STATE_READY, fragment[0].mediaPlayer.getPlaybackState());
    }

    @Test
    public void theLiveScreenTunesAChannelAndChannelUpTunesTheNext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        homeSource(context, PlayerActivityTest.serve());
        Uri first = channel(context, "1");
        Uri second = channel(context, "2");

        // Opened on a channel (as a reminder or the home screen opens it)
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(context, MainActivity.class).setData(first)).setup();
        MainActivity activity = controller.get();
        EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
        playing(fragment, activity, first);
        // The guide key with the controls shown goes to them; back hides them; then channel up
        // tunes the next channel, the number 1 the first again, and (controls hidden) the guide
        // key opens the guide: the number entry has ended, it takes no more keys
        press(activity, KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_CHANNEL_UP);
        playing(fragment, activity, second);
        overlayHidden(fragment[0]);
        press(activity, KeyEvent.KEYCODE_1);
        playing(fragment, activity, first);
        overlayHidden(fragment[0]);
        press(activity, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_GUIDE);
        assertTrue(fragment[0].getParentFragmentManager().findFragmentByTag("epg_tag") instanceof ProgramGuideFragment2);
        // Back on the live screen later, its channels row holds the card of the channel watched
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean listed = false;
        for (Object item : fragment[0].guideRow.unmodifiableList()) {
            listed |= item instanceof app.catalog.provider.Channel && ((app.catalog.provider.Channel) item).id == ContentUris.parseId(second);
        }
        assertTrue(listed);
    }

    @Test
    public void theChannelKeysStepFromTheChannelPlaying() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        homeSource(context, PlayerActivityTest.serve());
        Uri[] channels = {channel(context, "4"), channel(context, "5"), channel(context, "6")};

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
        playing(fragment, activity, channels[0]);
        // Once the controls hide: up, up, down, down, and down again on the first wraps to the last
        int[] keys = {KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN,
                KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN};
        int[] tuned = {1, 2, 1, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            overlayHidden(fragment[0]);
            press(activity, keys[i]);
            playing(fragment, activity, channels[tuned[i]]);
        }
    }

    @Test
    public void anEndedPaddingProgramOfARecentChannelIsLoadedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        homeSource(context, PlayerActivityTest.serve());
        Uri first = channel(context, "1");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(context, MainActivity.class).setData(first)).setup().get();
        EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
        playing(fragment, activity, first);
        // The recent channel's entry is a padding slot of two hours ago: it has no episode number
        // (endTime), and it has ended, so the prefetch loads a current one in its place
        long now = System.currentTimeMillis();
        Long id = ContentUris.parseId(first);
        fragment[0].programCache.put(id, fragment[0].createPaddingProgram(first, now - 2 * 60 * 60 * 1000L));
        fragment[0].prefetchPrograms();
        for (int i = 0; i < 100 && ((app.catalog.provider.ContentItem) fragment[0].programCache.get(id)).durationMillis <= now; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(((app.catalog.provider.ContentItem) fragment[0].programCache.get(id)).durationMillis > now);
    }

    @Test
    public void aChannelWithItsVideoTurnedOffStillPlaysItsSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        homeSource(context, PlayerActivityTest.serve());
        Uri first = channel(context, "1");
        // The user turned the channel's video track off ("" selects none of that type)
        ContentValues values = new ContentValues();
        values.put("video_track_id", "");
        context.getContentResolver().update(first, values, null, null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(context, MainActivity.class).setData(first)).setup().get();
        EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
        playing(fragment, activity, first);
        assertTrue(fragment[0].mediaPlayer.getCurrentTracks().isTypeSelected(androidx.media3.common.C.TRACK_TYPE_AUDIO));
    }

    @Test
    public void aReturningNetworkQueuesTheOpenOnThePlayersOwnThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        app.playback.LivePlayer player = new app.playback.LivePlayer(context);
        shadowOf(Looper.getMainLooper()).idle();
        player.mediaType = 1;
        player.uri = channel(context, "1");
        // The system calls back on its connectivity thread, while an item is being opened
        Thread callback = new Thread(() -> player.networkListener.onAvailable(null));
        callback.start();
        callback.join();
        assertTrue(player.commandQueue.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.commandQueue.peek() instanceof app.requests.SeparatorRequest);
        player.release();
    }

    /** A TV device, with WorkManager started by the manifest's startup provider, and the Xtream source "Home" on that port. */
    static void homeSource(Context context, int port) {
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        TvSettings settings = new TvSettings(context);
        settings.saveSource(1, 128, true, "Home", "http://127.0.0.1", null, port, null, null, null,
                "demo", "secret", null, null, null, null);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.commit();
    }

    /** Lets the controls a tune shows hide themselves again, as they do after a few seconds. */
    static void overlayHidden(EpgPlaybackFragment fragment) {
        for (int i = 0; i < 100 && fragment.isControlsOverlayVisible(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void press(android.app.Activity activity, int... keys) {
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
