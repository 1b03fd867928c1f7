/*
 * Passes key events on a bound item to the listener's onItemKeyEvent with the absolute adapter
 * position and item, and returns its result. It returns false when there is no listRef or
 * listener. Before that it keeps the list's focusSearchLocked flag in step with long presses.
 */
package se.elvinix.tvlibrary.core.ui.view;

import android.view.KeyEvent;
import android.view.View;

public final class KeyHandler implements View.OnKeyListener {

    public final Object item;
    public final ItemList.ItemViewHolder position;
    public final ItemList.ItemAdapter itemHolder;

    public KeyHandler(ItemList.ItemAdapter itemHolder,
                      ItemList.ItemViewHolder position,
                      Object item) {
        this.itemHolder = itemHolder;
        this.position = position;
        this.item = item;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        ItemListHolder holder = itemHolder.listRef;
        if (holder != null) {
            int focusedIndex = position.getAbsoluteAdapterPosition();
            ItemList itemList = holder.itemList;
            // The flag is sticky: once a long press is seen it stays true for later events, and
            // only an ACTION_UP clears it. Any other key-down calls startTracking so the framework
            // can report a long press on the held key.
            boolean longPress = event.isLongPress() | itemList.focusSearchLocked;
            itemList.focusSearchLocked = longPress;
            if (longPress && event.getAction() == KeyEvent.ACTION_UP) {
                itemList.focusSearchLocked = false;
            } else {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    event.startTracking();
                }
            }
            ItemList.ItemListener itemListener = itemList.itemListener;
            if (itemListener != null) {
                return itemListener.onItemKeyEvent(focusedIndex, item, event);
            }
        }
        return false;
    }

}
