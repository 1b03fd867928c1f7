package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * A simple runnable that inserts the picture-in-picture
 * action at the position computed for slot 6.
 */
public final class InsertRowAt6Task implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public InsertRowAt6Task(PlaybackFragment.PlaybackControls holder, ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    public final void run() {
        ItemList.ItemAdapter list=this.list;
        PlaybackFragment.PlaybackControls holder=this.holder;
        // The index is computed when the task runs, and the picture-in-picture action goes into
        // slot 6.
        list.insertItem(PlaybackFragment.PlaybackControls.findInsertIndex(holder,list,6),holder.pipAction);
    }
}
