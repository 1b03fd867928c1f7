package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.leanback.widget.GuidedAction;
import androidx.media3.common.C;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import app.playback.TrackSelectionFragment;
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
public class SubtitleSearchTest {
    @Test
    public void theCaptionsKeyFindsASubtitleOfTheChannelThatIsDownloadedAndSelected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        File folder = Files.createTempDirectory("subtitles").toFile();
        Files.write(new File(folder, "News 1.en.srt").toPath(), "1\n00:00:00,000 --> 00:10:00,000\nGood evening.\n".getBytes());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("python3", "../stubs/opensubtitles/opensubtitles.py", folder.getPath(), String.valueOf(port)).inheritIO().start();
        try {
            for (int i = 0; i < 50; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    Thread.sleep(100);
                }
            }
            System.setProperty("sparkle.opensubtitles.url", "http://127.0.0.1:" + port + "/api/v1/");
            TvSettings settings = new TvSettings(context);
            settings.saveSource(1, 128, true, "Home", "http://127.0.0.1", null, PlayerActivityTest.serve(), null, null, null, "demo", "secret", null, null, null, null);
            SharedPreferences.Editor editor = settings.preferences.edit();
            settings.addSourceId(editor, 1);
            editor.putString("subtitle_external_opensubtitles_language", "en").commit();
            Uri channel = EpgPlaybackFragmentTest.channel(context, "1");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).setData(channel)).setup().get();
            EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
            EpgPlaybackFragmentTest.playing(fragment, activity, channel);

            // The captions key lists the search's find for the channel, "News 1"; choosing it downloads and selects it
            activity.getWindow().getDecorView().restoreDefaultFocus();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPTIONS));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAPTIONS));
            TrackSelectionFragment tracks = null;
            for (int i = 0; i < 200 && (tracks == null || tracks.extraTracks == null); i++) {
                run(50);
                tracks = (TrackSelectionFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            }
            GuidedAction found = tracks.getActions().get(1);
            assertEquals("en", found.getDescription().toString());
            tracks.onGuidedActionClicked(found);
            for (int i = 0; i < 300 && !fragment[0].mediaPlayer.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT); i++) {
                run(50);
            }
            assertTrue(fragment[0].mediaPlayer.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
        } finally {
            server.destroy();
        }
    }

    private static void run(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }
}
