package com.renvavo.spark195.MODS.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renvavo.spark195.mPanelURL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportsPagesTest {
    private static String loaded(Class<? extends Activity> page) {
        Activity activity = Robolectric.buildActivity(page).setup().get();
        WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void eachSportsPageOpensItsPanelPage() {
        mPanelURL.mApiUrl = "http://127.0.0.1:8900/";
        assertEquals("http://127.0.0.1:8900/api/RTXSport.php", loaded(Sports_Listing.class));
        assertEquals("http://127.0.0.1:8900/api/sport_tv_today.php", loaded(Today_all_TV_Sport.class));
        assertEquals("http://127.0.0.1:8900/api/sport_top.php", loaded(Top_Sport_Today.class));
    }
}
