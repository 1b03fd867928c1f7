/*
 * Runnable that removes the owner's video track action from the given item adapter;
 * ItemListDelegateQ is the counterpart that inserts it.
 */
package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class ItemListDelegateI implements Runnable {
    public final BrowseFragment.PlaybackControls owner;
    public final ItemList.ItemAdapter listView;

    public ItemListDelegateI(BrowseFragment.PlaybackControls owner, ItemList.ItemAdapter listView) {
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    public final void run() {
        BrowseFragment.VideoTrackAction action = owner.videoTrackAction;
        listView.removeItem(action);
    }
}
