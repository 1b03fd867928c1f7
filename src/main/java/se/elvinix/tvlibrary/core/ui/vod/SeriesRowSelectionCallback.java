/*
 * Handles selection in the series browse grid. Selecting a series debounces a 500 ms update on the
 * grid load task, and passes the series at once to every registered selection listener.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import app.callbacks.PurchaseSeriesRunnable;
import app.catalog.provider.Series;

public final class SeriesRowSelectionCallback implements androidx.leanback.widget.OnItemViewSelectedListener {
    public final SeriesFragment.SeriesBrowseFragment fragment;

    public SeriesRowSelectionCallback(SeriesFragment.SeriesBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object selectedItem, RowPresenter.ViewHolder row, Row category) {
        if (selectedItem instanceof Series item) {
            // Notify the load task after a short delay
            if (fragment.gridAdapter != null) {
                // Clearing pending callbacks first means only the latest selection's update runs
                // after scrolling stops.
                fragment.gridAdapter.updateHandler.removeCallbacksAndMessages(null);
                fragment.gridAdapter.updateHandler.postDelayed(new PurchaseSeriesRunnable(fragment.gridAdapter, 3, item), 500);
            }

            // Listeners are told at once, without the 500 ms delay.
            for (SeriesFragment.SeriesSelectionListener callback : fragment.selectionListeners) {
                callback.onSeriesSelected((Series) selectedItem);
            }
        }
    }
}
