package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * A simple runnable that inserts the record action
 * at the position computed for slot 1.
 */
public final class InsertRowAt1Task implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public InsertRowAt1Task(PlaybackFragment.PlaybackControls holder, ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    public final void run() {
        ItemList.ItemAdapter list=this.list;
        PlaybackFragment.PlaybackControls holder=this.holder;
        // The index is computed when the task runs, and the record action goes into slot 1.
        list.insertItem(PlaybackFragment.PlaybackControls.findInsertIndex(holder,list,1),holder.recordAction);
    }
}
