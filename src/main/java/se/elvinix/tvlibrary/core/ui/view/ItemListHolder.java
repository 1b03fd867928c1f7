/*
 * Holds the single ItemList that item handlers reach through listRef.
 */
package se.elvinix.tvlibrary.core.ui.view;

public final class ItemListHolder {

    public final ItemList itemList;

    public ItemListHolder(ItemList itemList) {
        this.itemList = itemList;
    }

}
