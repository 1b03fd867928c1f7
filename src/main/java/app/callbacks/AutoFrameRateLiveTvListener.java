package app.callbacks;

import androidx.preference.Preference;

import se.quanotec.sparkle.SettingsActivity;

/**
 * Auto frame rate switch for live TV: keeps bit 1 of the auto frame rate mask in step with the
 * switch, then lets live playback pick up the change.
 */
public final class AutoFrameRateLiveTvListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.MainSettings.MainSettingsFragment fragment;
    public final Preference.OnPreferenceChangeListener refreshListener;

    public AutoFrameRateLiveTvListener(SettingsActivity.MainSettings.MainSettingsFragment fragment,
            Preference.OnPreferenceChangeListener refreshListener) {
        this.fragment = fragment;
        this.refreshListener = refreshListener;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        fragment.setAutoFrameRateFlag(1, Boolean.TRUE.equals(newValue));
        return refreshListener.onPreferenceChange(preference, newValue);
    }
}
