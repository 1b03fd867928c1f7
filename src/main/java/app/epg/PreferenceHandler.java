/*
 * Preference listener that passes a boolean preference to
 * MainSettingsFragment.setAutoFrameRateFlag with flag 2 and always accepts the change.
 */
package app.epg;

import androidx.preference.Preference;

import se.quanotec.sparkle.SettingsActivity.MainSettings.MainSettingsFragment;

public final class PreferenceHandler implements Preference.OnPreferenceChangeListener {

    public final Object owner;
    public PreferenceHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        MainSettingsFragment settingsFragment = (MainSettingsFragment) this.owner;
        // getClass() throws NullPointerException here if owner is null.
        settingsFragment.getClass();
        // Any value other than Boolean.TRUE, including null, turns the flag off.
        settingsFragment.setAutoFrameRateFlag(2, Boolean.TRUE.equals(value));
        return true;
    }
}
