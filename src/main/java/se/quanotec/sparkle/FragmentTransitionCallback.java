package se.quanotec.sparkle;

import androidx.annotation.NonNull;
import androidx.fragment.app.k0_2;

import app.ui.PinDialogFragment;

public final class FragmentTransitionCallback implements PinDialogFragment.PinResultListener {

    public final SettingsActivity.GeneralSettings.SettingsFragment settingsFragment;
    public final e1.f_2 preferenceFragment;

    public FragmentTransitionCallback(@NonNull SettingsActivity.GeneralSettings.SettingsFragment settingsFragment, @NonNull e1.f_2 preferenceFragment) {
        this.settingsFragment = settingsFragment;
        this.preferenceFragment = preferenceFragment;
    }

    @Override
    public void onPinAccepted() {
        k0_2 fm = this.settingsFragment.Q0();
        androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
        ft.c(null);
        ft.e(R.id.settings_preference_fragment_container, this.preferenceFragment, "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT");
        ft.g(false);
    }
}
