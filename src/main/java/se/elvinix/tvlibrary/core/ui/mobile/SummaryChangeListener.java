/*
 * Shows a preference's new value as its summary and returns true so the change is saved.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import androidx.preference.Preference;

public final class SummaryChangeListener implements Preference.OnPreferenceChangeListener
{
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(newValue.toString());
        return true;
    }
}
