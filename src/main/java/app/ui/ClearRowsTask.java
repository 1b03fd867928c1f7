package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * The ClearRowsTask is a simple runnable that removes the skip previous/next
 * actions and marks the controls as hidden.
 */
public final class ClearRowsTask implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public ClearRowsTask(PlaybackFragment.PlaybackControls holder,ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    /**
     * This undoes RestoreRowsTask by removing both skip actions and marking the controls as
     * hidden.
     */
    public final void run() {
        PlaybackFragment.PlaybackControls holder=this.holder;
        androidx.leanback.widget.PlaybackControlsRow.SkipPreviousAction prevAction=holder.skipPreviousAction;
        ItemList.ItemAdapter list=this.list;
        list.removeItem(prevAction);
        list.removeItem(holder.skipNextAction);
        holder.controlsVisible=false;
    }
}
