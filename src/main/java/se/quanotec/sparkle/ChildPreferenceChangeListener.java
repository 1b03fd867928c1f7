/*
 * Passes a child preference's new value on to the preference with the same key in the fragment
 * that opened this parental controls screen, so that preference's own change listener handles it.
 */
package se.quanotec.sparkle;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

public final class ChildPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingsActivity.ParentalControlsSettings.ParentalControlsSettingsFragment parentFragment;
    public final PreferenceScreen screen;

    public ChildPreferenceChangeListener(@NonNull SettingsActivity.ParentalControlsSettings.ParentalControlsSettingsFragment parentFragment, @NonNull PreferenceScreen screen) {
        this.parentFragment = parentFragment;
        this.screen = screen;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The target fragment must be set and be a PreferenceFragmentCompat, or this cast or call
        // fails.
        Preference parentPreference = ((androidx.preference.PreferenceFragmentCompat) parentFragment.getTargetFragment()).findPreference(screen.getKey());
        if (parentPreference != null) {
            parentPreference.callChangeListener(newValue);
        }
        // Returns true whether or not a matching preference was found.
        return true;
    }
}
