/*
 * Runnable that removes the owner's go-live action from the given item adapter; ItemListDelegateP
 * is the counterpart that inserts it.
 */
package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class ItemListDelegateG implements Runnable {
    public final BrowseFragment.PlaybackControls owner;
    public final ItemList.ItemAdapter listView;

    public ItemListDelegateG(BrowseFragment.PlaybackControls owner, ItemList.ItemAdapter listView) {
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    public final void run() {
        BrowseFragment.GoLiveAction action = owner.goLiveAction;
        listView.removeItem(action);
    }
}
