/*
 * Observer callback whose behaviour in g is chosen by kind. With kind 0 it handles a sync id for
 * the sources settings fragment; with any other kind it handles a protection flag for the series
 * fragment. target must be the fragment matching kind, or the casts throw.
 */
package app.epg;

import java.util.Objects;

import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.quanotec.sparkle.SettingsActivity;

public final class ObserverCallback implements androidx.lifecycle.r_2, q1.p_2.a_2 {
    public final int kind;
    public final Object target;

    public ObserverCallback(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void b(final Object listener) {
        final v1.w0_2 item = (v1.w0_2) target;
        ((n1.u_2.b_2) listener).J(item.e);
    }

    @Override
    public final void g(final Object obj) {
        switch (kind) {
            case 0:
                final Integer syncId = (Integer) obj;
                final SettingsActivity.SourcesSettings.SourcesSettingsFragment fragment = (SettingsActivity.SourcesSettings.SourcesSettingsFragment) target;
                // Objects.equals accepts null on either side. The new id is stored before finish()
                // is called, so the same id arriving again does nothing.
                if (!Objects.equals(fragment.savedSyncId, syncId)) {
                    fragment.savedSyncId = syncId;
                    fragment.M0().finish();
                }
                break;
            default:
                final Boolean isProtected = (Boolean) obj;
                final SeriesFragment seriesFragment = (SeriesFragment) target;
                // On a change the series content is cleared, set up and loaded again under the new
                // flag; applyProtection is skipped while itemList is null.
                if (seriesFragment.isProtected != isProtected) {
                    seriesFragment.isProtected = isProtected;
                    seriesFragment.clearContent();
                    seriesFragment.setupContent();
                    seriesFragment.loadContent(false);
                    if (seriesFragment.itemList != null) {
                        seriesFragment.applyProtection(seriesFragment.itemList, isProtected);
                    }
                }
                break;
        }
    }
}
