package se.quanotec.sparkle;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

public final class ChildPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingsActivity.ChannelSettings.ChannelSettingsFragment parentFragment;
    public final PreferenceScreen screen;

    public ChildPreferenceChangeListener(@NonNull SettingsActivity.ChannelSettings.ChannelSettingsFragment parentFragment, @NonNull PreferenceScreen screen) {
        this.parentFragment = parentFragment;
        this.screen = screen;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each change is forwarded to the parent preference found by screen.D; if none is found it
        // is dropped.
        Preference parentPreference = ((androidx.preference.b_2) parentFragment.U0(true)).x(screen.D);
        if (parentPreference != null) {
            parentPreference.a(newValue);
        }
        // True keeps the new value on this preference as well.
        return true;
    }
}
