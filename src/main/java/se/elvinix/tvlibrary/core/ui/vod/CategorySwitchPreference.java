package se.elvinix.tvlibrary.core.ui.vod;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;

import app.catalog.provider.MovieCategory;
import widget.PreferenceHolder;

public final class CategorySwitchPreference extends SwitchPreference {
    public final MovieCategory category;

    public CategorySwitchPreference(FragmentActivity activity, MovieCategory category) {
        super(activity, null);
        this.category = category;
    }

    @Override
    public final void s(PreferenceHolder holder) {
        // Only an explicit FALSE browsable yields false. Null counts as visible, matching the
        // hidden count.
        g0 = !Boolean.FALSE.equals(category.browsable);
        super.s(holder);
    }
}
