package se.quanotec.sparkle;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.tvrating.Rating;
import app.tvrating.RatingSystem;

public final class LockedPreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.ParentalControlsSettings.ParentalControlsSettingsFragment parentFragment;
    public final PreferenceScreen screen;
    public final RatingSystem channel;
    public final Rating channelVariant;

    public LockedPreferenceClickListener(@NonNull SettingsActivity.ParentalControlsSettings.ParentalControlsSettingsFragment parentFragment, @NonNull PreferenceScreen screen, @NonNull RatingSystem channel, @NonNull Rating channelVariant) {
        this.parentFragment = parentFragment;
        this.screen = screen;
        this.channel = channel;
        this.channelVariant = channelVariant;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // getIcon loads an icon given as a resource id first; this stops the toggle from
        // reading a set icon as absent and applying the locked drawable again.
        Drawable icon = preference.getIcon();
        // Toggle the locked icon
        preference.setIcon((icon == null) ? parentFragment.getResources().getDrawable(R.drawable.locked) : null);
        // Toggle selection on parent
        androidx.preference.PreferenceFragmentCompat leanbackParentFragment = (androidx.preference.PreferenceFragmentCompat) parentFragment.getTargetFragment();
        Preference parentPreference = leanbackParentFragment.findPreference(screen.getKey());
        if (parentPreference != null) {
            // The parent receives the rating pair, and ToggleSelectionListener flips its
            // membership, so icon and list stay in step only if they start matching.
            parentPreference.callChangeListener(new androidx.core.util.Pair<>(channel, channelVariant));
        }
        return true;
    }
}
