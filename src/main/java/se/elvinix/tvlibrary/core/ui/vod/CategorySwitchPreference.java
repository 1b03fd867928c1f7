/*
 * A switch row bound to one movie category; it shows as on unless the category's browsable flag is
 * explicitly false.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;

import app.catalog.provider.MovieCategory;
import androidx.preference.PreferenceViewHolder;

public final class CategorySwitchPreference extends SwitchPreference {
    public final MovieCategory category;

    public CategorySwitchPreference(FragmentActivity activity, MovieCategory category) {
        super(activity, null);
        this.category = category;
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Set before the base bind so the switch draws from the category; a null flag counts as
        // on.
        mChecked = !Boolean.FALSE.equals(category.browsable);
        super.onBindViewHolder(holder);
    }
}
