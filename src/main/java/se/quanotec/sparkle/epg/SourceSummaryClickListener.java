/*
 * Click listener for one rating choice. It gets the rating's name from the rating manager
 * singleton for the given system and rating. That name goes to the change listener of the
 * preference in the target fragment whose key matches the screen's key, and then the back stack is
 * popped. The target's listener decides whether the name is accepted, and a missing preference
 * skips only that step.
 */
package se.quanotec.sparkle.epg;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;

/**
 * Hands the name of the chosen rating to the preference with the screen's key in the
 * target fragment, then returns to the previous screen.
 */
public final class SourceSummaryClickListener implements Preference.OnPreferenceClickListener {
  public final CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences fragment;
  public final PreferenceScreen screen;
  public final RatingSystem source;
  public final Rating sourceType;

  public SourceSummaryClickListener(CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences fragment, PreferenceScreen screen, RatingSystem source, Rating sourceType) {
    this.fragment = fragment;
    this.screen = screen;
    this.source = source;
    this.sourceType = sourceType;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Assumes the target fragment is set and is a PreferenceFragmentCompat: a null target throws
    // at findPreference, and any other type throws at the cast.
    PreferenceFragmentCompat controller = (PreferenceFragmentCompat) fragment.getTargetFragment();
    Preference targetPreference = controller.findPreference(screen.getKey());
    if (targetPreference != null) {
      targetPreference.callChangeListener(TvRatingManager.getInstance().getRatingName(source, sourceType));
    }
    fragment.getParentFragmentManager().popBackStack();
    // Returns true even when no target preference was found, because the screen is popped either
    // way.
    return true;
  }
}
