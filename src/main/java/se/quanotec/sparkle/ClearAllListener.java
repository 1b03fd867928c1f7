/*
 * Clears the stored genre color of each key in the given map, then closes the current settings
 * screen.
 */
package se.quanotec.sparkle;

import androidx.preference.Preference;

import app.settings.TvSettings;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ClearAllListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.MainSettings.MainSettingsFragment fragment;
    public final LinkedHashMap entries;
    public final TvSettings store;

    public ClearAllListener(SettingsActivity.MainSettings.MainSettingsFragment fragment,
                     LinkedHashMap entries, TvSettings store) {
        this.fragment = fragment;
        this.entries = entries;
        this.store = store;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Each key must be a String; storing a null color for it is the clearing step, and an
        // empty map clears nothing before the screen is popped.
        for (Object entry: entries.entrySet()) {
            store.setGenreColor(null, (String) ((Map.Entry) entry).getKey());
        }
        fragment.getParentFragmentManager().popBackStack();
        return true;
    }
}
