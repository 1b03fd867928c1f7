package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.settings.TvSettings;
import com.android.externalstorage.ExternalStorageProvider;
import host.StandIns;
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
public class LiveTimeshiftTest {
    @Test
    public void pausedLiveTvResumesFromThePausedPointOutOfTheTimeshiftFile() throws Exception {
        File folder = Files.createTempDirectory("timeshift").toFile();
        EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
        MainActivity activity = play(folder, fragment);
        // The live channel plays out of the ring file the headless player fills
        assertEquals(Uri.fromFile(new File(folder, "timeshift")), fragment[0].mediaPlayer.getCurrentMediaItem().localConfiguration.uri);
        run(2000);
        key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE, 3000);
        long paused = fragment[0].mediaPlayer.getCurrentPosition();
        assertFalse(fragment[0].mediaPlayer.getPlayWhenReady());
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY, 500);
        assertTrue(fragment[0].mediaPlayer.getPlayWhenReady());
        long resumed = fragment[0].mediaPlayer.getCurrentPosition();
        // From the paused point, not the live one three seconds on; the clock shows the time behind live
        assertTrue(paused + " -> " + resumed, resumed >= paused && resumed < paused + 2000);
        assertTrue(System.currentTimeMillis() - fragment[0].player.getCurrentClock() >= 3000);
        assertTrue(new File(folder, "timeshift").length() > 0);
    }

    @Test
    public void skipPreviousJumpsBackInsideTheBufferWithoutGuideData() throws Exception {
        EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
        MainActivity activity = play(Files.createTempDirectory("timeshift").toFile(), fragment);
        run(6000);
        key(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1500);
        // Back to the start of the buffer, about six seconds behind live
        long behind = System.currentTimeMillis() - fragment[0].player.getCurrentClock();
        assertTrue(behind + " ms", behind >= 4000 && behind < 10000);
    }

    /** A SAF tree (the device's documents provider) holds the file in its folder of the shared storage; pausing plays on from it. */
    @Test
    public void aSafLocationPausesOutOfTheFileInItsFolder() throws Exception {
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
        MainActivity activity = play(fragment, 128, "http://127.0.0.1", PlayerActivityTest.serve(), false, "content://com.android.externalstorage.documents/tree/primary:Timeshift", "1");
        assertEquals("content", fragment[0].mediaPlayer.getCurrentMediaItem().localConfiguration.uri.getScheme());
        run(2000);
        key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE, 3000);
        long paused = fragment[0].mediaPlayer.getCurrentPosition();
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY, 500);
        long resumed = fragment[0].mediaPlayer.getCurrentPosition();
        assertTrue(paused + " -> " + resumed, resumed >= paused && resumed < paused + 2000);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(null), "Timeshift/timeshift").length() > 0);
    }

    /** A location the buffer cannot be written to (a SAF tree whose documents provider is missing) plays live directly. */
    @Test
    public void anUnwritableLocationPlaysLiveWithoutTimeshift() throws Exception {
        EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
        play(fragment, 128, "http://127.0.0.1", PlayerActivityTest.serve(), false, "content://com.android.externalstorage.documents/tree/primary:Timeshift", "1");
        assertEquals("http", fragment[0].mediaPlayer.getCurrentMediaItem().localConfiguration.uri.getScheme());
    }

    /** Timeshift on the server (PathSelectorActivity's marker as the location): pausing pauses the HTSP subscription, skipping back seeks it. */
    @Test
    public void aServerTimeshiftPausesAndSeeksTheSubscription() throws Exception {
        File data = StandIns.exampleCopy("htsp"), log = new File(data.getParentFile(), "log");
        new ProcessBuilder("python3", "../stubs/xtream/media.py", data.getPath(), "30").start().waitFor();
        int port = StandIns.freePort();
        Process server = new ProcessBuilder("python3", "-u", "../stubs/htsp/htsp.py", data.getPath(), String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
        try {
            Thread.sleep(1500);
            EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
            MainActivity activity = play(fragment, 2048, "htsp://127.0.0.1", port, true, "0982606d-4edb-4571-afca-7b211cd8908e", "11");
            run(3000);
            key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE, 1000);
            key(activity, KeyEvent.KEYCODE_MEDIA_PLAY, 1000);
            key(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 2000);
            String said = new String(Files.readAllBytes(log.toPath()));
            assertTrue(said, said.contains("'speed': 0") && said.contains("'speed': 100") && said.contains("subscriptionSeek {'absolute': 1"));
        } finally {
            server.destroy();
            app.ixvevik.HtspConnection.connections.values().forEach(connection -> connection.transport.close());
            app.ixvevik.HtspConnection.connections.clear();
        }
    }

    private static MainActivity play(File folder, EpgPlaybackFragment[] fragment) throws Exception {
        return play(fragment, 128, "http://127.0.0.1", PlayerActivityTest.serve(), false, folder.getPath(), "1");
    }

    private static MainActivity play(EpgPlaybackFragment[] fragment, int type, String host, int port, boolean authentication, String location, String number) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        TvSettings settings = new TvSettings(context);
        settings.saveSource(1, type, true, "Home", host, null, port, authentication, null, null, "demo", "secret", null, null, null, null);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.putString("1_timeshift_location", location).commit();
        Uri channel = EpgPlaybackFragmentTest.channel(context, number);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).setData(channel)).setup().get();
        EpgPlaybackFragmentTest.playing(fragment, activity, channel);
        return activity;
    }

    private static void key(MainActivity activity, int code, long ms) throws Exception {
        // A TV's window gives a view the focus at the first key
        activity.getWindow().getDecorView().restoreDefaultFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(ms);
    }

    private static void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
