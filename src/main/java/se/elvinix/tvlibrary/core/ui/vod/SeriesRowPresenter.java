/*
 * Row presenter for the series category rows. Binding a row starts its VodLoadTask when it already
 * has one. Otherwise it schedules that row's setup on the row's own handler: at once when the
 * owner has no known row adapters yet, and after 500 ms otherwise. Unbinding cancels pending work
 * and stops the task, so load work follows which rows are on screen.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ListRowPresenter;

import java.util.HashMap;

import app.callbacks.TextAndSeriesRowRunnable;

public final class SeriesRowPresenter extends ListRowPresenter {
    /**
     * Owner of the rows and of rowAdapters, which maps a row id to its load task.
     */
    public final SeriesFragment.CategoryRowsAdapter adapterOwner;

    public SeriesRowPresenter(SeriesFragment.CategoryRowsAdapter adapterOwner) {
        // Focus zoom factor 4 with the focus dimmer off.
        super(4, false);
        this.adapterOwner = adapterOwner;
    }

    @Override
    public void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        // Item animations are turned off in each row's grid, so item updates are applied without
        // animation.
        super.initializeRowViewHolder(holder);
        ((ListRowPresenter.ViewHolder) holder).getGridView().setItemAnimator(null);
    }

    @Override
    public void onBindRowViewHolder(RowPresenter.ViewHolder rowViewHolder, Object item) {
        HashMap<Long, SeriesFragment.VodLoadTask> rowHolders = adapterOwner.rowAdapters;
        super.onBindRowViewHolder(rowViewHolder, item);

        if (rowViewHolder.getRow() instanceof SeriesFragment.CategoryRowsAdapter.CategoryRow holder) {
            // A row with a load task is resumed directly; stop on unbind is its counterpart.
            if (holder.getAdapter() instanceof SeriesFragment.VodLoadTask loadTask) {
                loadTask.start();
            } else if (!rowHolders.containsKey(holder.getId())) {
                // Load at once if no rows are known yet, otherwise after a delay
                boolean fast = rowHolders.isEmpty();

                // Pending work for this row is cleared first, so binding it again does not queue a
                // second setup.
                holder.handler.removeCallbacksAndMessages(null);
                holder.handler.postDelayed(new TextAndSeriesRowRunnable(this, 3, holder), fast ? 0 : 500);
            }
        }
    }

    @Override
    public void onUnbindRowViewHolder(RowPresenter.ViewHolder viewHolder) {
        if (viewHolder.getRow() instanceof SeriesFragment.CategoryRowsAdapter.CategoryRow holder) {
            // Cancels any setup still waiting for this row before it leaves the screen.
            holder.handler.removeCallbacksAndMessages(null);
            if (holder.getAdapter() instanceof SeriesFragment.VodLoadTask loadTask) {
                loadTask.stop();
            }
        }
        super.onUnbindRowViewHolder(viewHolder);
    }
}
