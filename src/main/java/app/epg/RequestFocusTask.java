package app.epg;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * Kind 1 of the merged class DispatchTask: moves focus to an ItemList.
 */
public final class RequestFocusTask implements Runnable {
    public final ItemList target;

    public RequestFocusTask(ItemList target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.requestFocus();
    }
}
