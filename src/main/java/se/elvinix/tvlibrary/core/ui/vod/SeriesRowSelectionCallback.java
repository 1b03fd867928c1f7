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
    public void a(androidx.leanback.widget.Presenter.ViewHolder viewHolder, Object selectedItem, RowPresenter.ViewHolder row, Object category) {
        Row rowObject = (Row) category;
        if (selectedItem instanceof Series item) {
            // Notify the load task after a short delay
            if (fragment.loadTask != null) {
                // All pending posts are dropped first, so only a selection held for 500 ms reaches
                // the load task.
                fragment.loadTask.updateHandler.removeCallbacksAndMessages(null);
                fragment.loadTask.updateHandler.postDelayed(new PurchaseSeriesRunnable(fragment.loadTask, 3, item), 500);
            }

            // Listeners hear about every selection at once, without the delay.
            for (SeriesFragment.SeriesEventListener callback : fragment.seriesListeners) {
                callback.onSeriesSelected((Series) selectedItem);
            }
        }
    }
}
