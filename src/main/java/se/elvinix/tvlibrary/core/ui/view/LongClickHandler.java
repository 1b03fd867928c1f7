/*
 * Forwards a long click to the listener's onItemLongClick with the bound item and returns its
 * result, so the listener decides whether the event is consumed; with no listRef or listener it
 * returns false.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.view.View;

public final class LongClickHandler implements View.OnLongClickListener {

    public final Object item;
    public final ItemList.ItemAdapter itemHolder;

    public LongClickHandler(ItemList.ItemAdapter itemHolder,
                            ItemList.ItemViewHolder position,
                            Object item) {
        this.itemHolder = itemHolder;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View v) {
        ItemListHolder holder = itemHolder.listRef;
        if (holder != null) {
            ItemList.ItemListener itemListener = holder.itemList.itemListener;
            if (itemListener != null) {
                return itemListener.onItemLongClick(item);
            }
        }
        return false;
    }

}
