package com.renvavo.NewUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.renvavo.spark195.MODS.activity.SplashRTX;
import com.renvavo.spark195.MODS.web.Sports_Listing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import se.elvinix.tvlibrary.core.ui.GlobalSearchActivity;
import se.elvinix.tvlibrary.core.ui.vod.MoviesActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesActivity;
import se.quanotec.sparkle.MainActivity;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class NewUIActivityTest {
    @Test
    public void withoutSourcesHomeOpensMainActivity() {
        NewUIActivity home = Robolectric.buildActivity(NewUIActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachTileOpensItsScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("source_list", "3").commit();
        NewUIActivity home = Robolectric.buildActivity(NewUIActivity.class).setup().get();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertTrue(((TextView) home.findViewById(R.id.newui_date)).getText().toString().endsWith(" - " + Calendar.getInstance().get(Calendar.YEAR)));
        assertTrue(shadowOf((WebView) home.findViewById(R.id.newui_ads)).getLastLoadedUrl().endsWith("/api/adview.php"));
        Object[][] tiles = {{R.id.newui_live_tv, MainActivity.class, 0}, {R.id.newui_movies, MoviesActivity.class, 255},
                {R.id.newui_series, SeriesActivity.class, 255}, {R.id.newui_sports, Sports_Listing.class, 255},
                {R.id.newui_search, GlobalSearchActivity.class, 255}, {R.id.newui_settings, SettingsActivity.class, 255},
                {R.id.newui_account, SplashRTX.class, 0}};
        for (Object[] tile : tiles) {
            home.findViewById((int) tile[0]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) tile[1]).getName(), next.getComponent().getClassName());
            assertEquals(tile[2], next.getIntExtra("sync_internal", 0));
        }
    }
}
