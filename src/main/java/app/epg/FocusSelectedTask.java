package app.epg;

import android.view.View;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * Kind 1 of the merged class DeferredTask: gives focus to the selected child of an
 * ItemList.
 */
public final class FocusSelectedTask implements Runnable {
    public final ItemList target;

    public FocusSelectedTask(ItemList target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ItemList itemList = target;
        // getChildAt returns null when the selected position has no child view. Then
        // nothing gets focus.
        final View viewFindViewById = itemList.getChildAt(itemList.selectedPosition);
        if (viewFindViewById != null) {
            viewFindViewById.requestFocus();
        }
    }
}
