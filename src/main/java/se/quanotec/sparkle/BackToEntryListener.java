/*
 * Sends a picked entry's key back to the screen that opened this list, then closes the list. On
 * click it looks up, in the fragment's target fragment, the preference keyed like the shown
 * screen, runs that preference's change listener with the entry key, and pops the parent fragment
 * manager's back stack.
 */
package se.quanotec.sparkle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Map;

public final class BackToEntryListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.MainSettings.MainSettingsFragment fragment;
    public final PreferenceScreen screen;
    public final Map.Entry entry;

    public BackToEntryListener(SettingsActivity.MainSettings.MainSettingsFragment fragment,
                        PreferenceScreen screen, Map.Entry entry) {
        this.fragment = fragment;
        this.screen = screen;
        this.entry = entry;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        final SettingsActivity.MainSettings.MainSettingsFragment f = fragment;
        // The target fragment must be a PreferenceFragmentCompat or this cast throws.
        final PreferenceFragmentCompat preferenceManager = (PreferenceFragmentCompat) f.getTargetFragment();
        final Preference channelsCatalogPreference = preferenceManager.findPreference(screen.getKey());
        if (channelsCatalogPreference != null) {
            channelsCatalogPreference.callChangeListener(entry.getKey());
        }
        // The pop runs whether or not a matching preference was found, so the list closes even
        // when nothing was reported.
        f.getParentFragmentManager().popBackStack();
        return true;
    }
}
