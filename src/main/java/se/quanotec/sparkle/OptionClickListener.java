package se.quanotec.sparkle;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.Map;

public final class OptionClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.GeneralSettings.SettingsFragment parentFragment;
    public final PreferenceScreen screen;
    public final Map.Entry entry;

    public OptionClickListener(@NonNull SettingsActivity.GeneralSettings.SettingsFragment parentFragment, @NonNull PreferenceScreen screen, @NonNull Map.Entry entry) {
        this.parentFragment = parentFragment;
        this.screen = screen;
        this.entry = entry;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        androidx.preference.b_2 leanbackParentFragment = (androidx.preference.b_2) parentFragment.U0(true);
        // The parent preference is found by screen.D; if none exists the key is not delivered, but
        // R still runs.
        Preference parentPreference = leanbackParentFragment.x(screen.D);
        if (parentPreference != null) {
            parentPreference.a(entry.getKey());
        }
        parentFragment.Q0().R();
        // Returning true marks the click as handled.
        return true;
    }
}
