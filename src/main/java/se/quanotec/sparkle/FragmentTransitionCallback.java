/*
 * Opens the given leanback settings fragment in the settings container once the PIN dialog reports
 * the PIN as accepted.
 */
package se.quanotec.sparkle;

import androidx.annotation.NonNull;

import app.ui.PinDialogFragment;

public final class FragmentTransitionCallback implements PinDialogFragment.PinResultListener {

    public final SettingsActivity.MainSettings.MainSettingsFragment settingsFragment;
    public final androidx.leanback.preference.LeanbackSettingsFragmentCompat preferenceFragment;

    public FragmentTransitionCallback(@NonNull SettingsActivity.MainSettings.MainSettingsFragment settingsFragment, @NonNull androidx.leanback.preference.LeanbackSettingsFragmentCompat preferenceFragment) {
        this.settingsFragment = settingsFragment;
        this.preferenceFragment = preferenceFragment;
    }

    @Override
    public void onPinAccepted() {
        // Uses the settings fragment's parent manager, so the transaction runs in the manager that
        // holds the settings container.
        androidx.fragment.app.FragmentManager fm = this.settingsFragment.getParentFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        // Adding to the back stack lets Back undo the replace and return to the screen shown
        // before it.
        ft.addToBackStack(null);
        // The fixed tag lets later lookups by the same tag string reach this fragment.
        ft.replace(R.id.settings_preference_fragment_container, this.preferenceFragment, "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT");
        ft.commit();
    }
}
