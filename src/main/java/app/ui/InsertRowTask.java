package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * The InsertRowTask is a simple runnable that inserts the audio track action
 * at the position computed for slot 3.
 */
public final class InsertRowTask implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public InsertRowTask(PlaybackFragment.PlaybackControls holder, ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    /**
     * The insert index is computed when the task runs, not when it is created, so it reflects the
     * list at that moment.
     */
    public final void run() {
        ItemList.ItemAdapter list=this.list;
        PlaybackFragment.PlaybackControls holder=this.holder;
        // Inserts into slot 3.
        list.insertItem(PlaybackFragment.PlaybackControls.findInsertIndex(holder,list,3),holder.audioTrackAction);
    }
}
