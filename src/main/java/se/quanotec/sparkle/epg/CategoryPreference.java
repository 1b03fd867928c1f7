/*
 * Category switch whose checked state comes from its entry's browsable flag on each bind: only
 * FALSE shows it off.
 */
package se.quanotec.sparkle.epg;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;

import app.catalog.provider.ChannelEntry;
import androidx.preference.PreferenceViewHolder;

public final class CategoryPreference extends SwitchPreference {
    public final ChannelEntry entry;

    public CategoryPreference(FragmentActivity context, ChannelEntry entry) {
        super(context, null);
        this.entry = entry;
    }

    @Override
    public final void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        // Writing mChecked directly sets the shown state without persisting it or calling change
        // listeners.
        mChecked = !Boolean.FALSE.equals(entry.browsable);
        super.onBindViewHolder(holder);
    }
}
