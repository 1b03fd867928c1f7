/*
 * Forwards a click on a bound item to the owning ItemList. It sends the view holder's absolute
 * adapter position and the bound item to the listener's onItemFocus, then, unless the list
 * auto-selects, to notifyItemSelect. Nothing happens while the adapter's listRef is null.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.view.View;

public final class ClickHandler implements View.OnClickListener {

    public final Object item;
    public final ItemList.ItemViewHolder position;
    public final ItemList.ItemAdapter itemHolder;

    public ClickHandler(ItemList.ItemAdapter itemHolder,
                        ItemList.ItemViewHolder position,
                        Object item) {
        this.itemHolder = itemHolder;
        this.position = position;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        ItemListHolder holder = itemHolder.listRef;
        if (holder != null) {
            int focusedIndex = position.getAbsoluteAdapterPosition();
            ItemList itemList = holder.itemList;
            ItemList.ItemListener itemListener = itemList.itemListener;
            Object item = this.item;
            if (itemListener != null) {
                itemListener.onItemFocus(v, focusedIndex, item);
            }
            // With autoSelect on, FocusChangeHandler already selects on focus, so a click here
            // only reports focus.
            if (!itemList.autoSelect) {
                itemList.notifyItemSelect(v, focusedIndex, item);
            }
        }
    }

}
