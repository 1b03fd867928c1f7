/*
 * Click handler for rows built by EntryListBuilder: it takes the fragment and screen from that
 * builder, finds in the fragment's target the preference keyed like the screen, runs its change
 * listener with this entry's key, and pops the back stack to return.
 */
package se.quanotec.sparkle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Map;

public final class SelectEntryListener implements Preference.OnPreferenceClickListener {
    public final EntryListBuilder parent;
    public final Map.Entry entry;

    public SelectEntryListener(EntryListBuilder parent, Map.Entry entry) {
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        final SettingsActivity.MainSettings.MainSettingsFragment f = parent.fragment;
        final PreferenceFragmentCompat preferenceManager = (PreferenceFragmentCompat) f.getTargetFragment();
        final Preference channelsCatalogPreference = preferenceManager.findPreference(parent.screen.getKey());
        // If that preference is absent, nothing is reported but the list still closes.
        if (channelsCatalogPreference != null) {
            channelsCatalogPreference.callChangeListener(entry.getKey());
        }
        f.getParentFragmentManager().popBackStack();
        return true;
    }
}
