/*
 * Runnable that inserts the owner's go-live action into the item adapter at the index
 * PlaybackControls.findInsertIndex returns for key 0, instead of appending it; ItemListDelegateG
 * removes it again.
 */
package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class ItemListDelegateP implements Runnable {
    public final BrowseFragment.PlaybackControls owner;
    public final ItemList.ItemAdapter listView;

    public ItemListDelegateP(BrowseFragment.PlaybackControls owner, ItemList.ItemAdapter listView) {
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    public final void run() {
        BrowseFragment.PlaybackControls controls = owner;
        ItemList.ItemAdapter adapter = listView;
        int index = BrowseFragment.PlaybackControls.findInsertIndex(controls, adapter, 0);
        adapter.insertItem(index, controls.goLiveAction);
    }
}
