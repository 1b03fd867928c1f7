/*
 * Parses the chosen channel number text for the edited source, stores it, mirrors it into the list
 * preference and publishes the source through postSourceSelection.
 */
package se.quanotec.sparkle.epg;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public final class ChannelNumberListener implements Preference.OnPreferenceChangeListener
{
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;

    public ChannelNumberListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue)
    {
        SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment = this.fragment;
        if (newValue instanceof String)
        {
            try
            {
                // Integer.valueOf runs before setChannelNumber, so text that is not a number
                // throws before anything is stored.
                fragment.repository.setChannelNumber(fragment.sourceId, Integer.valueOf((String) newValue));
                ((ListPreference) preference).setValue((String) newValue);
                SourceEditActivity.SourceEditFragment.SourceEditPreferences.postSourceSelection(fragment);
            }
            catch (NumberFormatException e)
            {
                // On a parse failure nothing is saved or published, and the list keeps its old
                // selection.
                return false;
            }
            return true;
        }
        return false;
    }
}
