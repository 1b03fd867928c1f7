package se.elvinix.tvlibrary.core.ui.vod;

import android.app.Activity;
import android.view.View;

import androidx.leanback.widget.ObjectAdapter;

import se.quanotec.sparkle.R;

/**
 * Feeds rows loaded by a VodLoadTask into the browse fragment's grid, and reacts when loading
 * yields nothing.
 */
public final class SeriesRowsListener implements SeriesFragment.VodLoadTask.RowSelectionListener {
    public final SeriesFragment.SeriesBrowseFragment fragment;

    public SeriesRowsListener(SeriesFragment.SeriesBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRowSelected(ObjectAdapter adapter) {
        boolean hasData = adapter.e() > 0;
        if (hasData) {
            fragment.progressBarManager.a();
        }
        // The adapter is stored even when e() is zero, so the fragment always holds the latest
        // one.
        fragment.seriesAdapter = adapter;

        if (fragment.gridViewHolder != null) {
            fragment.gridPresenter.c(fragment.gridViewHolder, adapter);
            // Restore the previously selected position
            if (fragment.selectedPosition != -1) {
                fragment.gridViewHolder.u.setSelectedPosition(fragment.selectedPosition);
            }
        }
    }

    @Override
    public final void onDataEmpty() {
        Activity activity = fragment.requireActivity();
        // All UI work is skipped once the activity is gone or destroyed, so a late callback cannot
        // touch a dead view hierarchy.
        if (activity != null && !activity.isDestroyed()) {
            View emptyText = activity.findViewById(R.id.series_empty);
            if (emptyText != null) {
                emptyText.setVisibility(View.VISIBLE);
            }

            if (SeriesFragment.SERIES_HAS_VIEW_ANIMATION) {
                fragment.progressBarManager.b();
            }

            for (SeriesFragment.SeriesEventListener listener : fragment.seriesListeners) {
                // Listeners receive null here because there is no series to select.
                listener.onSeriesSelected(null);
            }
        }
    }
}
