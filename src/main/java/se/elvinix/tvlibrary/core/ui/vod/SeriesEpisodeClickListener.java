package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import androidx.leanback.widget.d1_2;
import androidx.leanback.widget.g1_2;

import app.catalog.provider.Episode;

/**
 * Opens the details of the clicked episode.
 */
public final class SeriesEpisodeClickListener implements androidx.leanback.widget.r0 {
    public final SeriesEpisodesActivity.SeriesEpisodesFragment activity;

    public SeriesEpisodeClickListener(SeriesEpisodesActivity.SeriesEpisodesFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void q0(androidx.leanback.widget.z0_2.a_2 viewHolder, Object item, g1_2.b_2 rowViewHolder, Object row) {
        // row is cast before the item check, so a row of any other type throws even when the item
        // is not an episode.
        d1_2 listRow = (d1_2) row;
        // Only Episode items open details. The episode id and the fragment's syncType go to
        // SeriesDetailsActivity through episodeLauncher.
        if (item instanceof Episode) {
            SeriesEpisodesActivity.SeriesEpisodesFragment fragment = activity;
            Intent intent = new Intent(fragment.M0(), SeriesDetailsActivity.class);
            intent.putExtra("sync_internal", fragment.syncType);
            intent.putExtra("SERIES_EPISODE_ID", ((Episode) item).id);
            fragment.episodeLauncher.a(intent);
        }
    }
}
