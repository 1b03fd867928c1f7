/*
 * Runnable that announces every item in a series grid fragment's adapter as inserted, from
 * position 0 up to the current size of its items list.
 */
package app.calrarex;

import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

public final class NotifyItemsInsertedTask implements Runnable {
    public final SeriesFragment.SeriesGridFragment fragment;

    public NotifyItemsInsertedTask(SeriesFragment.SeriesGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        SeriesFragment.ItemsAdapter itemsAdapter = this.fragment.adapter;
        itemsAdapter.notifyItemRangeInserted(0, itemsAdapter.items.size());
    }
}
