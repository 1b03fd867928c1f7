package se.quanotec.sparkle;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.tvrating.Rating;
import app.tvrating.RatingSystem;

public final class LockedPreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.ChannelSettings.ChannelSettingsFragment parentFragment;
    public final PreferenceScreen screen;
    public final RatingSystem channel;
    public final Rating channelVariant;

    public LockedPreferenceClickListener(@NonNull SettingsActivity.ChannelSettings.ChannelSettingsFragment parentFragment, @NonNull PreferenceScreen screen, @NonNull RatingSystem channel, @NonNull Rating channelVariant) {
        this.parentFragment = parentFragment;
        this.screen = screen;
        this.channel = channel;
        this.channelVariant = channelVariant;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // C can still be null while B holds a resource id; loading it first stops the toggle from
        // reading a set icon as absent and applying the locked drawable again.
        if (preference.C == null) {
            // Drawable is lazy loaded, ensure it's loaded
            int iconResId = preference.B;
            if (iconResId != 0) {
                preference.C = g.a_2.a(preference.s, iconResId);
            }
        }
        Drawable icon = preference.C;
        // Toggle the locked icon
        preference.H((icon == null) ? parentFragment.R0().getDrawable(R.drawable.locked) : null);
        // Toggle selection on parent
        androidx.preference.b_2 leanbackParentFragment = (androidx.preference.b_2) parentFragment.U0(true);
        Preference parentPreference = leanbackParentFragment.x(screen.D);
        if (parentPreference != null) {
            // The parent receives the rating pair, and ToggleSelectionListener flips its
            // membership, so icon and list stay in step only if they start matching.
            parentPreference.a(new k0.c_2<>(channel, channelVariant));
        }
        return true;
    }
}
