/*
 * When an option row in a main settings submenu is clicked, hands the row's key as a change to the
 * matching preference in the fragment that opened the submenu, then pops the back stack.
 */
package se.quanotec.sparkle;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.Map;

public final class OptionClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.MainSettings.MainSettingsFragment parentFragment;
    public final PreferenceScreen screen;
    public final Map.Entry entry;

    public OptionClickListener(@NonNull SettingsActivity.MainSettings.MainSettingsFragment parentFragment, @NonNull PreferenceScreen screen, @NonNull Map.Entry entry) {
        this.parentFragment = parentFragment;
        this.screen = screen;
        this.entry = entry;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The target fragment must exist and be a PreferenceFragmentCompat; the match is by the
        // key of the screen given at construction.
        androidx.preference.PreferenceFragmentCompat leanbackParentFragment = (androidx.preference.PreferenceFragmentCompat) parentFragment.getTargetFragment();
        Preference parentPreference = leanbackParentFragment.findPreference(screen.getKey());
        if (parentPreference != null) {
            // Runs that preference's change listener with the key; its result is ignored here.
            parentPreference.callChangeListener(entry.getKey());
        }
        // The back stack is popped even when no matching preference was found, so the submenu is
        // left after every click.
        parentFragment.getParentFragmentManager().popBackStack();
        return true;
    }
}
