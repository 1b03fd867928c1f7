package se.quanotec.sparkle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.leanback.preference.LeanbackSettingsFragmentCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.settings2.UpdateManager;
import app.ui.PinDialogFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static PreferenceFragmentCompat page(SettingsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings)
                .getChildFragmentManager().findFragmentByTag(LeanbackSettingsFragmentCompat.PREFERENCE_FRAGMENT_TAG);
    }

    /** The settings' LiveData is one for the process: the next test's fresh settings must not meet this one's */
    @After
    public void forgetSettings() {
        app.settings.TvSettings.TvSettingsLiveData.instance = null;
    }

    @Test
    public void pressBackTwiceToExitOnceTheOptionIsChosen() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        PreferenceFragmentCompat main = page(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        ((ListPreference) main.findPreference("mode")).setValue("1");
        ListPreference closing = main.findPreference("validate_closing");
        assertTrue(closing.callChangeListener("2"));
        closing.setValue("2");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theUpdateCheckOffersANewerVersion() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"name\":\"2.10.0\",\"url\":\"http://127.0.0.1:1/sparkle-2.10.0.apk\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        page(activity).findPreference("about").performClick();
        PreferenceFragmentCompat about = page(activity);
        about.getPreferenceManager().getSharedPreferences().edit()
                .putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        about.findPreference("check_updates").performClick();
        for (int i = 0; i < 500 && UpdateManager.status != 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
        assertEquals("Version 2.10.0 is available", about.findPreference("check_updates").getSummary().toString());
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals("2.10.0", ((UpdateManager.UpdateInfo) dialog.getParcelableExtra("dialog_content")).name);
    }

    @Test
    public void parentalControlsOpenOnlyWithTheRightPin() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat main = page(activity);
        main.getPreferenceManager().getSharedPreferences().edit()
                .putString("parental_controls_pin", "2580").putBoolean("parental_controls_enabled", true).commit();
        main.findPreference("parental_controls_group").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PinDialogFragment dialog = (PinDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof PinDialogFragment).findFirst().get();

        enterPin(dialog, "1111");
        assertTrue(dialog.isAdded());
        assertSame(main, page(activity));

        enterPin(dialog, "2580");
        assertFalse(dialog.isAdded());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.settings).getChildFragmentManager()
                .findFragmentByTag(LeanbackSettingsFragmentCompat.PREFERENCE_FRAGMENT_TAG) instanceof SettingsActivity.ParentalControlsSettings);
    }

    /** The digit keys of the remote, as the picker takes them */
    private static void enterPin(PinDialogFragment dialog, String pin) {
        for (char digit : pin.toCharArray()) {
            dialog.pinPicker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + digit - '0'));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
