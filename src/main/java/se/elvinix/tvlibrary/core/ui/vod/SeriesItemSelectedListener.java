/*
 * When a Series in a ListRow is selected, schedules a PurchaseSeriesRunnable on the row adapter's
 * update handler if that adapter is a VodLoadTask. It then tells each of the fragment's selection
 * listeners which series was picked.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Handler;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;

import app.catalog.provider.Series;
import app.callbacks.PurchaseSeriesRunnable;

public final class SeriesItemSelectedListener implements OnItemViewSelectedListener {
    public final SeriesFragment.SeriesGridFragment fragment;

    public SeriesItemSelectedListener(SeriesFragment.SeriesGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Series && row instanceof ListRow) {
            ObjectAdapter adapter = ((ListRow) row).getAdapter();
            if (adapter instanceof SeriesFragment.VodLoadTask) {
                SeriesFragment.VodLoadTask vodLoadTask = (SeriesFragment.VodLoadTask) adapter;
                Series series = (Series) item;
                Handler handler = vodLoadTask.updateHandler;
                // Clearing all pending callbacks first means only a selection held for 500 ms runs
                // its task; moving quickly across cards cancels the earlier ones.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new PurchaseSeriesRunnable(vodLoadTask, 3, series), 500L);
            }
            // Listeners are told even when the row's adapter is not a VodLoadTask.
            for (SeriesFragment.SeriesSelectionListener listener : fragment.selectionListeners) {
                listener.onSeriesSelected((Series) item);
            }
        }
    }
}
