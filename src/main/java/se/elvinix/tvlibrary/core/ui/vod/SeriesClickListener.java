/*
 * Opens the series episodes screen when a series card is clicked, passing the browse fragment's
 * sync flag and the series id; any other clicked item is ignored.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Intent;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.catalog.provider.Series;

public final class SeriesClickListener implements androidx.leanback.widget.OnItemViewClickedListener {
    public final SeriesFragment.SeriesBrowseFragment fragment;

    public SeriesClickListener(SeriesFragment.SeriesBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClicked(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object clickedItem, RowPresenter.ViewHolder row, Row category) {
        if (clickedItem instanceof Series item ) {
            Intent intent = new Intent(fragment.requireActivity(), SeriesEpisodesActivity.class);
            intent.putExtra("sync_internal", fragment.syncInternal);
            intent.putExtra("SERIES_ID", item.id);
            // Started from the fragment's activity, so the fragment must be attached when the
            // click arrives, or requireActivity throws.
            fragment.requireActivity().startActivity(intent);
        }
    }
}
