package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * Adds the helper's action to the end of the action row.
 */
public final class ShowActionTask implements Runnable {
    public final PlaybackFragment.ActionHelper helper;
    public final ItemList.ItemAdapter adapter;

    public ShowActionTask(PlaybackFragment.ActionHelper helper, ItemList.ItemAdapter adapter) {
        this.helper = helper;
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        if (!adapter.items.contains(helper.action)) {
            adapter.items.add(helper.action);
            adapter.notifyItemInserted(adapter.items.size() - 1);
        }
    }
}
