package se.elvinix.tvlibrary.core.ui.vod;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;

/**
 * Updates the summary of the matching preference in the target fragment and returns to it.
 */
public final class CategoryPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment fragment;
    public final PreferenceScreen screen;
    public final RatingSystem category;
    public final Rating categoryFilter;

    public CategoryPreferenceClickListener(MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment fragment, PreferenceScreen screen, RatingSystem category, Rating categoryFilter) {
        this.fragment = fragment;
        this.screen = screen;
        this.category = category;
        this.categoryFilter = categoryFilter;
    }

    /**
     * Writes the rating name of category and categoryFilter onto the preference found under
     * screen.getKey(), then pops fragment's parent back stack. Returning true marks the click as handled.
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Preference categoryPreference = ((androidx.preference.PreferenceFragmentCompat) fragment.getTargetFragment()).findPreference(screen.getKey());
        // When the lookup finds nothing, only the update is skipped and the call after it still
        // runs.
        if (categoryPreference != null) {
            categoryPreference.callChangeListener(TvRatingManager.getInstance().getRatingName(category, categoryFilter));
        }
        fragment.getParentFragmentManager().popBackStack();
        return true;
    }
}
