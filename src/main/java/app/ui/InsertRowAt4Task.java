package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * A simple runnable that inserts the caption action
 * at the position computed for slot 4.
 */
public final class InsertRowAt4Task implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public InsertRowAt4Task(PlaybackFragment.PlaybackControls holder, ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    public final void run() {
        ItemList.ItemAdapter list=this.list;
        PlaybackFragment.PlaybackControls holder=this.holder;
        // The index is computed at run time, and the caption action goes into slot 4.
        list.insertItem(PlaybackFragment.PlaybackControls.findInsertIndex(holder,list,4),holder.captionAction);
    }
}
