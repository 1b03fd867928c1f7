/*
 * Reacts when a bound item view gains focus. It clears the list's pending selection, and when the
 * binding adapter position differs from the list's focusedPosition, it reports focus and, for
 * auto-selecting lists, selection too. Losing focus and a null listRef are ignored.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.view.View;

public final class FocusChangeHandler implements View.OnFocusChangeListener {

    public final Object item;
    public final ItemList.ItemViewHolder position;
    public final ItemList.ItemAdapter itemHolder;

    public FocusChangeHandler(ItemList.ItemAdapter itemHolder,
                              ItemList.ItemViewHolder position,
                              Object item) {
        this.itemHolder = itemHolder;
        this.position = position;
        this.item = item;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        ItemListHolder holder = itemHolder.listRef;
        if (holder != null) {
            int focusedIndex = position.getBindingAdapterPosition();
            ItemList itemList = holder.itemList;
            if (hasFocus) {
                if (itemList.pendingSelectedItem != null) {
                    itemList.pendingSelectedItem = null;
                }
                // An index equal to focusedPosition sends nothing, so only a move to a different
                // position is reported.
                if (focusedIndex != itemList.focusedPosition) {
                    Object item = this.item;
                    itemList.notifyItemFocus(v, focusedIndex, item);
                    if (itemList.autoSelect) {
                        itemList.notifyItemSelect(v, focusedIndex, item);
                    }
                }
            }
        }
    }

}
