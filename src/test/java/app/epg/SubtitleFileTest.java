package app.epg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.C;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.settings.TvSettings;
import host.Views;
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

    private static void run(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }
}
