package se.elvinix.tvlibrary.core.ui.vod;

import android.app.Activity;
import android.view.View;

import androidx.leanback.widget.ObjectAdapter;

import se.quanotec.sparkle.R;

/**
 * Feeds rows loaded by a VodLoadTask into the browse fragment's grid, and reacts when loading
 * yields nothing.
 */
public final class SeriesRowsListener implements SeriesFragment.VodLoadTask.Listener {
    public final SeriesFragment.SeriesBrowseFragment fragment;

    public SeriesRowsListener(SeriesFragment.SeriesBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLoaded(ObjectAdapter adapter) {
        boolean hasData = adapter.size() > 0;
        if (hasData) {
            fragment.getProgressBarManager().hide();
        }
        // The adapter is stored even when size() is zero, so the fragment always holds the latest
        // one. setAdapter binds it to the grid and restores the previously selected position.
        fragment.setAdapter(adapter);
    }

    @Override
    public final void onEmpty() {
        Activity activity = fragment.getActivity();
        // All UI work is skipped once the activity is gone or destroyed, so a late callback cannot
        // touch a dead view hierarchy.
        if (activity != null && !activity.isDestroyed()) {
            View emptyText = activity.findViewById(R.id.series_empty);
            if (emptyText != null) {
                emptyText.setVisibility(View.VISIBLE);
            }

            if (SeriesFragment.SERIES_HAS_VIEW_ANIMATION) {
                fragment.getProgressBarManager().show();
            }

            for (SeriesFragment.SeriesSelectionListener listener : fragment.selectionListeners) {
                // Listeners receive null here because there is no series to select.
                listener.onSeriesSelected(null);
            }
        }
    }
}
