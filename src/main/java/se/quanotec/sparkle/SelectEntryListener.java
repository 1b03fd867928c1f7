package se.quanotec.sparkle;

import androidx.preference.Preference;
import androidx.preference.b_2;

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
        final b_2 preferenceManager = (b_2) f.U0(true);
        final Preference channelsCatalogPreference = preferenceManager.x(parent.screen.D);
        // When no preference has that key, only Q0().R() runs.
        if (channelsCatalogPreference != null) {
            channelsCatalogPreference.a(entry.getKey());
        }
        f.Q0().R();
        return true;
    }
}
