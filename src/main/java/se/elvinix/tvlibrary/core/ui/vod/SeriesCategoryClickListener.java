/*
 * Handles a choice in a rating picker screen. The clicked entry passes the rating name built from
 * sourceCategory and targetCategory to the preference in the target fragment whose key matches
 * this screen, then closes the picker by popping the back stack. The cast requires the target
 * fragment to be a PreferenceFragmentCompat.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;

public final class SeriesCategoryClickListener implements Preference.OnPreferenceClickListener {
    public final SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment fragment;

    public final PreferenceScreen screen;

    public final RatingSystem sourceCategory;
    public final Rating targetCategory;

    public SeriesCategoryClickListener(
            SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment fragment,
            PreferenceScreen screen,
            RatingSystem sourceCategory,
            Rating targetCategory) {
        this.fragment = fragment;
        this.screen = screen;
        this.sourceCategory = sourceCategory;
        this.targetCategory = targetCategory;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // callChangeListener runs the found preference's own change listener with the name. When
        // no preference has the screen's key, the name is not passed on, but the picker still
        // closes.
        Preference sourcePreference =
                ((androidx.preference.PreferenceFragmentCompat)fragment.getTargetFragment())
                        .findPreference(screen.getKey());
        if (sourcePreference != null) {
            sourcePreference.callChangeListener(
                    TvRatingManager.getRatingName(sourceCategory, targetCategory));
        }

        /* Return after category edit */
        fragment.getParentFragmentManager().popBackStack();
        return true;
    }
}
