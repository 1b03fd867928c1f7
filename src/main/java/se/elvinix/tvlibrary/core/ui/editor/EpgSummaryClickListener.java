/*
 * Applies one content rating chosen on a sub-screen to the matching preference on the target
 * fragment, then closes the sub-screen.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;

public final class EpgSummaryClickListener implements Preference.OnPreferenceClickListener {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final PreferenceScreen screen;
    public final RatingSystem ratingSystem;
    public final Rating rating;

    public EpgSummaryClickListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, PreferenceScreen screen, RatingSystem ratingSystem, Rating rating) {
        this.editor = editor;
        this.screen = screen;
        this.ratingSystem = ratingSystem;
        this.rating = rating;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The target preference shares the sub-screen's key and receives the rating's name from
        // TvRatingManager rather than the Rating object, so its change listener deals only with
        // strings.
        Preference rootPreference = ((androidx.preference.PreferenceFragmentCompat) editor.getTargetFragment()).findPreference(screen.getKey());
        if (rootPreference != null)
            rootPreference.callChangeListener(TvRatingManager.getInstance().getRatingName(ratingSystem, rating));
        // The back stack is popped even when no matching preference was found.
        editor.getParentFragmentManager().popBackStack();
        return true;
    }
}
