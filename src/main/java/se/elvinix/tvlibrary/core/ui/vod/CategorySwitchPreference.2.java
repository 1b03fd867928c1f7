package se.elvinix.tvlibrary.core.ui.vod;

import androidx.preference.SwitchPreference;

import provider.SeriesCategory;
import viewholder.PreferenceItemHolder;

public final class CategorySwitchPreference extends SwitchPreference {
    public final SeriesCategory seriesCategory;

    public CategorySwitchPreference(androidx.fragment.app.y_2 context, SeriesCategory category) {
        super(context, null);
        this.seriesCategory = category;
    }

    @Override
    public final void s(PreferenceItemHolder holder) {
        // Only an explicit FALSE browsable gives false here. Null counts as true, matching how the
        // manage screen counts hidden categories.
        g0 = !Boolean.FALSE.equals(seriesCategory.browsable);
        super.s(holder);
    }
}
