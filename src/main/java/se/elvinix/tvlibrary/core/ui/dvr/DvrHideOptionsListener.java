/*
 * Reveals hidden entries when its preference is clicked. It makes visible every preference in the
 * task's screen whose key starts with "catchup_" or "date_", then hides, deselects and disables
 * the clicked preference so it cannot fire again. Returning true marks the click as handled.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

public final class DvrHideOptionsListener implements Preference.OnPreferenceClickListener
{
    public final PopulateCatchupTask parentGroup;

    public DvrHideOptionsListener(PopulateCatchupTask parentGroup)
    {
        this.parentGroup = parentGroup;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        // Apply to every catchup and date entry of the group
        final PreferenceGroup group = parentGroup.screen;
        for (int i = 0; i < group.getPreferenceCount(); i++)
        {
            Preference record = group.getPreference(i);
            if (record.getKey().startsWith("catchup_") || record.getKey().startsWith("date_"))
                record.setVisible(true);
        }
        preference.setVisible(false);
        preference.setSelectable(false);
        preference.setEnabled(false);
        return true;
    }
}
