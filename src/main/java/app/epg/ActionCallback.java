/*
 * Forwards a preference toggle to the main settings fragment and reports availability from a movie
 * sync service, both through the single target given at construction. Each method casts target to
 * its own type, so an instance only works for the interface whose type it was built with.
 */
package app.epg;

import androidx.media3.common.PlaybackException;
import androidx.preference.Preference;

import app.settings2.Availability;
import se.elvinix.tvlibrary.core.data.MovieSyncService;
import se.quanotec.sparkle.SettingsActivity;

public final class ActionCallback implements
        Preference.OnPreferenceChangeListener,
        Availability {
    public final int kind;
    public final Object target;

    public ActionCallback(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final SettingsActivity.MainSettings.MainSettingsFragment fragment = (SettingsActivity.MainSettings.MainSettingsFragment) target;
        fragment.setAutoFrameRateFlag(4, Boolean.TRUE.equals(newValue));
        return true;
    }

    @Override
    public final boolean isAvailable() {
        return !((MovieSyncService) target).isStopped();
    }
}
