/*
 * Click handler that starts the episode player for the stored id. It passes alternateId as the
 * start position only when enabled was set at construction, and null otherwise. A null id makes
 * the click do nothing.
 */
package app.calrarex;

import android.view.View;

import se.elvinix.tvlibrary.core.ui.vod.SeriesHeaderFragment;

public final class ToggleClickListener implements View.OnClickListener {
    public final SeriesHeaderFragment fragment;
    public final Long seriesId;
    public final boolean enabled;
    public final Long alternateId;

    public ToggleClickListener(SeriesHeaderFragment fragment, Long seriesId, boolean enabled, Long alternateId) {
        this.fragment = fragment;
        this.seriesId = seriesId;
        this.enabled = enabled;
        this.alternateId = alternateId;
    }

    @Override
    public final void onClick(View view) {
        Long seriesId = this.seriesId;
        if (seriesId != null) {
            Long alternate = enabled ? this.alternateId : null;
            SeriesHeaderFragment.startEpisodePlayer(this.fragment, seriesId, alternate);
        }
    }
}
