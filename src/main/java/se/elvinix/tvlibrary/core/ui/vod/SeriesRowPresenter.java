package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ListRowPresenter;

import java.util.HashMap;

import app.callbacks.TextAndSeriesRowRunnable;

public final class SeriesRowPresenter extends ListRowPresenter {
    public final SeriesFragment.SeriesRowsAdapter adapterOwner;

    public SeriesRowPresenter(SeriesFragment.SeriesRowsAdapter adapterOwner) {
        super(4, false);
        this.adapterOwner = adapterOwner;
    }

    @Override
    public void m(RowPresenter.ViewHolder holder) {
        // A null item animator turns off change animations for each row's list.
        super.m(holder);
        ((ListRowPresenter.e_2) holder).F.setItemAnimator(null);
    }

    @Override
    public void o(RowPresenter.ViewHolder rowViewHolder, Object item) {
        HashMap<Long, Row> rowHolders = adapterOwner.rowsByKey;
        super.o(rowViewHolder, item);

        if (rowViewHolder.v instanceof SeriesFragment.SeriesRowsAdapter.SeriesRowHolder holder) {
            // A row that already has a load task is only registered again.
            if (holder.d instanceof SeriesFragment.VodLoadTask loadTask) {
                loadTask.register();
            } else if (!rowHolders.containsKey(holder.a())) {
                // Load at once if no rows are known yet, otherwise after a delay
                boolean fast = rowHolders.isEmpty();

                holder.handler.removeCallbacksAndMessages(null);
                holder.handler.postDelayed(new TextAndSeriesRowRunnable(this, 3, holder), fast ? 0 : 500);
            }
        }
    }

    @Override
    public void s(RowPresenter.ViewHolder viewHolder) {
        if (viewHolder.v instanceof SeriesFragment.SeriesRowsAdapter.SeriesRowHolder holder) {
            // Pending loads and the task registration are dropped before unbinding, so no delayed
            // load runs for a recycled holder.
            holder.handler.removeCallbacksAndMessages(null);
            if (holder.d instanceof SeriesFragment.VodLoadTask loadTask) {
                loadTask.unregister();
            }
        }
        super.s(viewHolder);
    }
}
