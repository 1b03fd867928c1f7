/*
 * Saves a chosen DVR storage path for one numbered slot. It finds the slot's preference in the
 * settings fragment and shows the path's storage display name as its summary. It then writes the
 * path to shared preferences, or removes the key when the path is null or empty.
 */
package app.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.Preference;

import se.elvinix.tvlibrary.core.ui.DvrSettingsActivity;
import se.elvinix.tvlibrary.core.ui.PathSelectorActivity;
import app.settings.TvSettings;

public final class SaveDvrLocationTask implements Runnable {
    public final DvrSettingsActivity.DvrSettingsFragment.PrefFragment owner;
    public final int index;
    public final androidx.fragment.app.FragmentActivity activity;
    public final String path;
    public SaveDvrLocationTask(DvrSettingsActivity.DvrSettingsFragment.PrefFragment owner,int index,androidx.fragment.app.FragmentActivity activity,String path) {
        this.owner=owner;
        this.index=index;
        this.activity=activity;
        this.path=path;
    }
    public final void run() {
        int index=this.index;
        // For slot 2 the key is "2_dvr_location"; the same string names both the preference and
        // the stored setting.
        Preference location=owner.findPreference(index+"_dvr_location");
        // If the screen has no preference for this slot, nothing is shown or saved.
        if(location!=null) {
            androidx.fragment.app.FragmentActivity activity=this.activity;
            String path=this.path;
            location.setSummary(PathSelectorActivity.getStorageDisplayName(activity,path));
            SharedPreferences.Editor editor=new TvSettings(activity).preferences.edit();
            if(!TextUtils.isEmpty(path)) editor.putString(index+"_dvr_location",path);
            else editor.remove(index+"_dvr_location");
            // apply writes in the background, so the value may not be on disk when run returns.
            editor.apply();
        }
    }
}
