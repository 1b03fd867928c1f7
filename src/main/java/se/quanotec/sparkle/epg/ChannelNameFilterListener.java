/*
 * Stores the channel name filter mode chosen for the edited source, shows the matching label as
 * the summary and publishes the source through postSourceSelection. An unchanged or non-Integer
 * value is not stored, but the source is still published.
 */
package se.quanotec.sparkle.epg;

import androidx.preference.Preference;

import se.quanotec.sparkle.R;

public final class ChannelNameFilterListener implements Preference.OnPreferenceChangeListener
{
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;

    public ChannelNameFilterListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue)
    {
        SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment = this.fragment;
        int oldValue = fragment.repository.getChannelDisplayNameFilter(fragment.sourceId);
        // oldValue is autoboxed to Integer, so equals compares the numbers. For example, choosing
        // 2 when 2 is stored counts as unchanged.
        if (newValue instanceof Integer && !newValue.equals(oldValue))
        {
            fragment.repository.setChannelDisplayNameFilter(fragment.sourceId, (Integer) newValue);
            int intValue = (Integer) newValue;
            int resource = R.string.setup_input_settings_channel_name_filter_default;
            // Modes map to labels as 1 automatic and 2 custom. 0 and any other value keep the
            // default label assigned above.
            switch (intValue)
            {
                case 1:
                    resource = R.string.setup_input_settings_channel_name_filter_automatic;
                    break;
                case 2:
                    resource = R.string.setup_input_settings_channel_name_filter_custom;
                    break;
            }
            preference.setSummary(preference.getContext().getString(resource));
            SourceEditActivity.SourceEditFragment.SourceEditPreferences.postSourceSelection(fragment);
            return true;
        }
        else
        {
            // The source is published even when nothing changed. Returning false then leaves the
            // preference value as it was.
            SourceEditActivity.SourceEditFragment.SourceEditPreferences.postSourceSelection(fragment);
        }
        return false;
    }
}
