/*
 * Keeps the set of selected content ratings. A Pair of rating system and rating, like the one
 * LockedPreferenceClickListener sends, is flattened to a string and added to or removed from the
 * stored list. A target preference is then asked to refresh.
 */
package se.quanotec.sparkle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import app.settings.TvSettings;
import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;

import java.util.ArrayList;
import java.util.List;

public final class ToggleSelectionListener implements Preference.OnPreferenceChangeListener {

    public final TvSettings settings;
    public final @Nullable Preference target;

    public ToggleSelectionListener(@Nullable Preference target, @NonNull TvSettings settings) {
        this.settings = settings;
        this.target = target;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Toggle selection
        if (newValue instanceof androidx.core.util.Pair pair) {
            TvRatingManager tvRatingManager = TvRatingManager.getInstance();
            // Get ratings
            List<String> selectedRatings = settings.getContentRatings();
            // The pair must hold a RatingSystem first and a Rating second, or these casts fail.
            RatingSystem channel = (RatingSystem) pair.first;
            Rating channelVariant = (Rating) pair.second;
            // When no list is stored yet, an empty one is started.
            if (selectedRatings == null) {
                selectedRatings = new ArrayList<>();
            }
            // Combine channel and variant and add or remove from selection
            String selectedRating = TvRatingManager.createRating(channel, channelVariant).flattenToString();
            // remove returns true only when the string was present, so a second toggle of the same
            // rating undoes the first: ["x"] becomes [] and [] becomes ["x"].
            if (!selectedRatings.remove(selectedRating)) {
                selectedRatings.add(selectedRating);
            }
            // The updated list is written back before the target is notified.
            settings.setContentRatings(selectedRatings);
        }
        // Refresh for instant response
        if (target != null)
            target.callChangeListener(-1);
        // Disable default handling
        return false;
    }
}
