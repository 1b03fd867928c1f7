/*
 * Home-screen activity whose click handlers each start another screen, passing a fixed extra where
 * one is needed. On creation it configures the shared Prefs store to use the app's default shared
 * preferences. After that, getSourceIds, isSourceEnabled and the lifecycle hooks read and write
 * that store. Each resume checks the stored source list and starts MainActivity when the list
 * yields no ids.
 */
package com.renvavo.NewUI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.renvavo.NewUI.Setting.Prefs;
import com.renvavo.spark195.MODS.activity.SplashRTX;
import com.renvavo.spark195.MODS.web.Sports_Listing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import se.elvinix.tvlibrary.core.ui.GlobalSearchActivity;
import se.elvinix.tvlibrary.core.ui.vod.MoviesActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesActivity;
import se.quanotec.sparkle.MainActivity;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.SettingsActivity;

public class NewUIActivity extends Activity {


    /**
     * Static reference to the most recently created instance, assigned at the end of onCreate.
     */
    public static Context mContex;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_uiactivity);
        // Prefs is configured here, before onResume reads it through getSourceIds, because
        // onCreate always runs before onResume.
        new Prefs.Builder()
                .setContext(NewUIActivity.this)
                .setMode(0)
                .setPrefsName("se.quanotec.sparkle_preferences")
                .setUseDefaultSharedPreference(true)
                .build();

        mContex = this;

    }



    public void mTVActivity(View view) {


        Intent mainIntent = new Intent(NewUIActivity.this, MainActivity.class);
        // MainActivity receives the account value "onlytv" only from this handler; Sorcelistcheck
        // starts it with no extras at all.
        mainIntent.putExtra("account", "onlytv");
        startActivity(mainIntent);
    }

    public void mMovieActivity(View view) {
        Intent mainIntent = new Intent(NewUIActivity.this, MoviesActivity.class);
        // The movie, series, settings, sport and search screens all receive the same int extra,
        // sync_internal, with the value 255.
        mainIntent.putExtra("sync_internal", 255);
        startActivity(mainIntent);
    }

    public void mSeriasActivity(View view) {
        Intent mainIntent = new Intent(NewUIActivity.this, SeriesActivity.class);
        mainIntent.putExtra("sync_internal", 255);
        startActivity(mainIntent);
    }

    public void mSettings(View view) {

        Intent mainIntent;

        mainIntent = new Intent(NewUIActivity.this, SettingsActivity.class);
        mainIntent.putExtra("sync_internal", 255);
        startActivity(mainIntent);
    }

    public void mSportActivity(View view) {
        Intent mainIntent;
        mainIntent  = new Intent(NewUIActivity.this, Sports_Listing.class);
        mainIntent.putExtra("sync_internal", 255);
        startActivity(mainIntent);
    }


    /**
     * mAddaccount delegates to this method, which starts SplashRTX without any extras.
     */
    public void openaccount()
    {
        startActivity(new Intent(NewUIActivity.this, SplashRTX.class));
    }

    public void mExtrabutton(View view) {

        // Both the package name and the activity name come from static fields on mNewPanel, so the
        // explicit Intent targets exactly that component.
        String packageName = mNewPanel.packagename;
        String activityName = mNewPanel.launchactivity;


        Intent i = new Intent();
        i.setClassName(packageName, activityName);
        // resolveActivity returns null when no installed activity matches. In that case a toast is
        // shown instead of calling startActivity, which would throw ActivityNotFoundException.
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        } else {
            Toast.makeText(NewUIActivity.this, "Activity not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A package counts as installed only when the package manager offers a launch intent for it,
     * so an installed package with no launcher activity reports false.
     */
    public final boolean isAppInstalled(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            return true;
        } else {
            return false;
        }
    }

    public void mAddaccount(View view) {

        openaccount();
    }

    /**
     * Collects source ids from preferences; when enabled is true, ids whose "<id>_enabled" flag is
     * false are dropped. Example: source_list "3;7" with 7_enabled false gives [3] when enabled is
     * true, and [3, 7] when enabled is false.
     */
    public ArrayList<Integer> getSourceIds(boolean enabled) {
        ArrayList<Integer> ids = new ArrayList<>();

        /* Fall back to the "sources" set when no "source_list" is stored */
        String preference = Prefs.getString("source_list", null);
        // Only an absent source_list (null) reaches this branch. A stored but empty source_list
        // skips both branches and returns an empty list without looking at the sources set.
        if (preference == null) {
            Set<String> sourcesPrefs = Prefs.getStringSet("sources", new HashSet<String>());
            for (String providerId : sourcesPrefs) {
                // Integer.parseInt throws NumberFormatException for any non-numeric entry, and the
                // exception propagates out of this method.
                int id = Integer.parseInt(providerId);
                if (!enabled || isSourceEnabled(id)) {
                    ids.add(id);
                }
            }
        } else if (!TextUtils.isEmpty(preference)) {
            // Ids keep the order they have in the stored string; for example, "12;5" yields 12 and
            // then 5 before the enabled filter runs.
            String[] idList = preference.split(";");
            for (String providerId : idList) {
                int id = Integer.parseInt(providerId);
                if (!enabled || isSourceEnabled(id)) {
                    ids.add(id);
                }
            }
        }

        return ids;
    }
    /**
     * An id counts as enabled unless its preference is explicitly false. For example, id 4 reads
     * the key "4_enabled", which defaults to true.
     */
    public final Boolean isSourceEnabled(int id) {
        return Prefs.getBoolean(id + "_enabled", true);
    }
    public void mSerchActivity(View view) {
        Intent mainIntent = new Intent(NewUIActivity.this, GlobalSearchActivity.class);
        mainIntent.putExtra("sync_internal", 255);
        mainIntent.putExtra("type", 31);
        startActivity(mainIntent);
    }
    public void Sorcelistcheck(){
        // Uses getSourceIds(false), so disabled sources still count; MainActivity starts only when
        // no ids are stored at all.
        int Sysize =getSourceIds(false).size();
        if(Sysize==0){
            Intent mainIntent = new Intent(NewUIActivity.this, MainActivity.class);
            startActivity(mainIntent);
        }
        }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen with no sources stored starts
        // MainActivity again.
        Sorcelistcheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stores the string "true" under closedme each time this activity is destroyed.
        Prefs.putString("closedme","true");

    }
    /**
     * Static, so it can be called without an instance; it writes "0" to validate_closing.
     */
    public static void disablecosed(){
        Prefs.putString("validate_closing","0");
    }
}
