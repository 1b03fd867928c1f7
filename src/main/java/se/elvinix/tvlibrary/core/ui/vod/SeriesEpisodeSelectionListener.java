/*
 * Leanback selection handler for the episodes fragment. Each non-null selected item is cast to
 * Episode, so every item in these rows must be an Episode. The item is stored as the fragment's
 * currentEpisode and then sent, together with the fragment's series, to every listener in its
 * list. A null item leaves currentEpisode and the listeners untouched.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;

import app.catalog.provider.Episode;

/**
 * Stores the highlighted episode and passes it on to the fragment's listeners.
 */
public final class SeriesEpisodeSelectionListener implements androidx.leanback.widget.OnItemViewSelectedListener {
    public final SeriesEpisodesActivity.SeriesEpisodesFragment activity;

    public SeriesEpisodeSelectionListener(SeriesEpisodesActivity.SeriesEpisodesFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, androidx.leanback.widget.Row row) {
        if (item != null) {
            Episode selectedEpisode = (Episode) item;
            SeriesEpisodesActivity.SeriesEpisodesFragment fragment = activity;
            fragment.currentEpisode = selectedEpisode;
            // Pending callbacks and messages on the fragment's handler are dropped before the
            // listeners run, so nothing queued earlier runs after this selection.
            fragment.handler.removeCallbacksAndMessages(null);
            for (SeriesEpisodesActivity.SeriesEpisodesFragment.EpisodeActionListener episodeActionListener
                    : (ArrayList<SeriesEpisodesActivity.SeriesEpisodesFragment.EpisodeActionListener>) fragment.listeners) {
                episodeActionListener.onEpisodeAction(fragment.series, fragment.currentEpisode);
            }
        }
    }
}
