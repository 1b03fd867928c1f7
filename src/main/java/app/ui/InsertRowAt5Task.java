package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * A simple runnable that inserts the display mode action
 * at the position computed for slot 5.
 */
public final class InsertRowAt5Task implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public InsertRowAt5Task(PlaybackFragment.PlaybackControls holder, ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    public final void run() {
        ItemList.ItemAdapter list=this.list;
        PlaybackFragment.PlaybackControls holder=this.holder;
        // The index is computed when the task runs, and the display mode action goes into slot 5.
        list.insertItem(PlaybackFragment.PlaybackControls.findInsertIndex(holder,list,5),holder.displayModeAction);
    }
}
