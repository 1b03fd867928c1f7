package app.epg;

import androidx.media3.common.PlaybackException;
import androidx.preference.Preference;

import app.settings2.Availability;
import se.elvinix.tvlibrary.core.data.MovieSyncService;
import se.quanotec.sparkle.SettingsActivity;

/**
 * The kind field must match the type of target. Each callback casts target without checking it.
 */
public final class ActionCallback implements
        Preference.c_2,
        Availability,
        q1.p_2.a_2 {
    public final int kind;
    public final Object target;

    public ActionCallback(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always kind 3; eventTime is not stored.
     */
    public ActionCallback(final w1.b_2.a_2 eventTime, final PlaybackException error) {
        this.kind = 3;
        this.target = error;
    }

    /**
     * Flag 4 is set only for Boolean.TRUE; any other value, including null, clears it. Returning
     * true accepts the preference change.
     */
    @Override
    public final boolean a(final Preference preference, final Object newValue) {
        final SettingsActivity.MainSettings.MainSettingsFragment fragment = (SettingsActivity.MainSettings.MainSettingsFragment) target;
        fragment.setAutoFrameRateFlag(4, Boolean.TRUE.equals(newValue));
        return true;
    }

    @Override
    public final boolean isAvailable() {
        return ((MovieSyncService) target).isAvailable();
    }

    @Override
    public final void b(final Object listener) {
        // Kind 2 expects an n1.q_2 target. Every other kind, including 3, expects a
        // PlaybackException.
        switch (kind) {
            case 2:
                final n1.q_2 value = (n1.q_2) target;
                ((n1.u_2.b_2) listener).Z(value);
                break;
            default:
                final PlaybackException error = (PlaybackException) target;
                ((w1.b_2) listener).u(error);
                break;
        }
    }
}
