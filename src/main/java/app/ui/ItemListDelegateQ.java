/*
 * Runnable that inserts the owner's video track action into the item adapter at the index
 * PlaybackControls.findInsertIndex returns for key 2, instead of appending it; ItemListDelegateI
 * removes it again.
 */
package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class ItemListDelegateQ implements Runnable {
    public final BrowseFragment.PlaybackControls owner;
    public final ItemList.ItemAdapter listView;

    public ItemListDelegateQ(BrowseFragment.PlaybackControls owner, ItemList.ItemAdapter listView) {
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    public final void run() {
        BrowseFragment.PlaybackControls controls = owner;
        ItemList.ItemAdapter adapter = listView;
        int index = BrowseFragment.PlaybackControls.findInsertIndex(controls, adapter, 2);
        adapter.insertItem(index, controls.videoTrackAction);
    }
}
