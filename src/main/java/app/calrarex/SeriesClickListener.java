/*
 * Click handler that starts the episode player for the stored id with null as the start position,
 * and does nothing when the id is null.
 */
package app.calrarex;

import android.view.View;

import se.elvinix.tvlibrary.core.ui.vod.SeriesHeaderFragment;

public final class SeriesClickListener implements View.OnClickListener {
    public final SeriesHeaderFragment fragment;
    public final Long seriesId;

    public SeriesClickListener(SeriesHeaderFragment fragment, Long seriesId) {
        this.fragment = fragment;
        this.seriesId = seriesId;
    }

    @Override
    public final void onClick(View view) {
        Long seriesId = this.seriesId;
        if (seriesId != null) {
            SeriesHeaderFragment.startEpisodePlayer(this.fragment, seriesId, null);
        }
    }
}
