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

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.media3.common.C;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import app.settings.TvSettings;
import host.Views;
import models.WebLocation;
import se.elvinix.tvlibrary.core.ui.PathSelectorActivity;
import se.elvinix.tvlibrary.core.ui.PlayerActivityTest;
import se.quanotec.sparkle.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SubtitleFileTest {
    @Test
    public void aSubtitleFileChosenInThePickerIsSelectedInThePlayer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        // The device's storage holds the file; the OpenSubtitles search of the same list finds nothing
        File storage = Files.createTempDirectory("storage").toFile();
        Files.write(new File(storage, "news.srt").toPath(), "1\n00:00:00,000 --> 00:10:00,000\nGood evening.\n".getBytes());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        System.setProperty("sparkle.opensubtitles.url", "http://127.0.0.1:1/api/v1/");
        TvSettings settings = new TvSettings(context);
        settings.saveSource(1, 128, true, "Home", "http://127.0.0.1", null, PlayerActivityTest.serve(), null, null, null, "demo", "secret", null, null, null, null);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.commit();
        Uri channel = EpgPlaybackFragmentTest.channel(context, "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).setData(channel)).setup().get();
        EpgPlaybackFragment[] fragment = new EpgPlaybackFragment[1];
        EpgPlaybackFragmentTest.playing(fragment, activity, channel);

        // The captions key's "External subtitles" opens the picker: the storage, then the file in it
        activity.getWindow().getDecorView().restoreDefaultFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPTIONS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAPTIONS));
        run(1000);
        assertTrue(Views.clickRow(activity.getWindow().getDecorView(), "External subtitles"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        PathSelectorActivity picker = Robolectric.buildActivity(PathSelectorActivity.class, pick).setup().get();
        run(1000);
        assertTrue(Views.clickRow(picker.getWindow().getDecorView(), storage.getPath()));
        run(1000);
        assertTrue(Views.clickRow(picker.getWindow().getDecorView(), "news.srt"));
        ShadowActivity result = shadowOf(picker);
        shadowOf(activity).receiveResult(pick, result.getResultCode(), result.getResultIntent());
        for (int i = 0; i < 300 && !fragment[0].mediaPlayer.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT); i++) {
            run(50);
        }
        assertTrue(fragment[0].mediaPlayer.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
    }

    /** The picker's web location edited with a new user name and the same address: the stored entry takes the new name. */
    @Test
    public void aWebLocationEditedWithTheSameAddressKeepsTheNewUserName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media";
            TvSettings settings = new TvSettings(context);
            settings.setWebLocations(Collections.singletonList(new WebLocation(url, true, "old", "secret")));
            PathSelectorActivity picker = Robolectric.buildActivity(PathSelectorActivity.class,
                    new Intent(context, PathSelectorActivity.class).putExtra("show_web_locations", true)).setup().get();
            PathSelectorActivity.WebLocationEditFragment edit = new PathSelectorActivity.WebLocationEditFragment();
            edit.webLocation = settings.getWebLocations().get(0);
            GuidedStepSupportFragment.add(picker.getSupportFragmentManager(), edit);
            run(500);
            edit.findActionById(2).setEditTitle("new");
            edit.onGuidedActionClicked(edit.findButtonActionById(102));
            for (int i = 0; i < 100 && !"new".equals(settings.getWebLocations().get(0).getUsername()); i++) {
                run(50);
            }
            assertEquals(1, settings.getWebLocations().size());
            assertEquals("new", settings.getWebLocations().get(0).getUsername());
        } finally {
            server.stop(0);
        }
    }

    private static void run(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }
}
