/*
 * Leanback click handler for the episodes fragment. A click on an Episode item starts
 * SeriesDetailsActivity through the fragment's episodeLauncher, with the fragment's syncType as
 * sync_internal and the episode id as SERIES_EPISODE_ID. Clicks on any other kind of item are
 * ignored. The row arguments are not used.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.catalog.provider.Episode;

/**
 * Opens the details of the clicked episode.
 */
public final class SeriesEpisodeClickListener implements androidx.leanback.widget.OnItemViewClickedListener {
    public final SeriesEpisodesActivity.SeriesEpisodesFragment activity;

    public SeriesEpisodeClickListener(SeriesEpisodesActivity.SeriesEpisodesFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClicked(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        Row listRow = row;
        if (item instanceof Episode) {
            SeriesEpisodesActivity.SeriesEpisodesFragment fragment = activity;
            Intent intent = new Intent(fragment.requireActivity(), SeriesDetailsActivity.class);
            intent.putExtra("sync_internal", fragment.syncType);
            intent.putExtra("SERIES_EPISODE_ID", ((Episode) item).id);
            fragment.episodeLauncher.launch(intent);
        }
    }
}
