package se.quanotec.sparkle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.b_2;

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
        final b_2 preferenceManager = (b_2) f.U0(true);
        final Preference channelsCatalogPreference = preferenceManager.x(screen.D);
        // If no preference has that key, the entry's key is dropped and only Q0().R() runs.
        if (channelsCatalogPreference != null) {
            channelsCatalogPreference.a(entry.getKey());
        }
        f.Q0().R();
        return true;
    }
}
