package se.elvinix.tvlibrary.core.ui.dvr;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

/**
 * Preference handler that marks every "catchup_" or "date_" entry in the group, then changes the
 * clicked preference.
 */
public final class DvrHideOptionsListener implements Preference.d_2
{
    public final DvrQuickMenuFragment.DvrQuickMenuContentFragment.PopulateCatchupTask parentGroup;

    public DvrHideOptionsListener(DvrQuickMenuFragment.DvrQuickMenuContentFragment.PopulateCatchupTask parentGroup)
    {
        this.parentGroup = parentGroup;
    }

    @Override
    public final boolean a(Preference preference)
    {
        // Apply to every catchup and date entry of the group
        final PreferenceGroup group = parentGroup.group;
        for (int i = 0; i < group.i0.size(); i++)
        {
            Preference record = group.V(i);
            // An entry with a null D throws NullPointerException here.
            if (record.D.startsWith("catchup_") || record.D.startsWith("date_"))
                record.P(true);
        }
        // This runs after the loop, so it overrides the clicked preference even if its own D
        // matched a prefix.
        preference.P(false);
        preference.K(false);
        preference.E(false);
        return true;
    }
}
