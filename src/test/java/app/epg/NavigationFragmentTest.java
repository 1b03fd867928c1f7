package app.epg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import app.settings.TvSettings;
import se.quanotec.sparkle.MainActivity;
import se.quanotec.sparkle.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NavigationFragmentTest {
    @Test
    public void sideMenuItemsOpenTheirScreens() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        TvSettings settings = new TvSettings(context);
        settings.saveSource(1, 128, true, "Home", "http://127.0.0.1", null, 9, null, null, null, "demo", "secret", null, null, null, null);
        SharedPreferences.Editor editor = settings.preferences.edit().putString("mode", "1");
        settings.addSourceId(editor, 1);
        editor.commit();
        // The settings' live data is per process; a test's process starts here
        TvSettings.TvSettingsLiveData.instance = null;

        // The search key's shortcut (106) opens the menu on search
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(context, MainActivity.class).putExtra("navigation_action", 106)).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NavigationFragment navigation = (NavigationFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(se.quanotec.sparkle.SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        navigation.selectMenuItem(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Recreated from saved state (a configuration change), the menu still opens its screens
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity = controller.get();
        navigation = (NavigationFragment) activity.getSupportFragmentManager().getFragments().get(0);
        navigation.selectMenuItem(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
