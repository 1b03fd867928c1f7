package se.quanotec.sparkle.epg;

import androidx.fragment.app.y_2;
import androidx.preference.SwitchPreference;

import app.catalog.provider.ChannelEntry;
import views.PreferenceHolder;

public final class CategoryPreference extends SwitchPreference {
    public final ChannelEntry entry;

    public CategoryPreference(y_2 context, ChannelEntry entry) {
        super(context, null);
        this.entry = entry;
    }

    @Override
    public final void s(PreferenceHolder holder) {
        // Only an explicit FALSE unchecks, and null visibility counts as shown. It is set before
        // super.s so that call sees the current value.
        g0 = !Boolean.FALSE.equals(entry.visible);
        super.s(holder);
    }
}
