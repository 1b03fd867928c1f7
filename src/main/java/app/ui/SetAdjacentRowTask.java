/*
 * Undoes InsertRowAt4Task: reads the holder's captionAction when it runs, not at construction, and
 * removes that action from the given adapter.
 */
package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * A simple runnable that removes the captions action.
 */
public final class SetAdjacentRowTask implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public SetAdjacentRowTask(PlaybackFragment.PlaybackControls holder,ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    public final void run() {
        androidx.leanback.widget.PlaybackControlsRow.ClosedCaptioningAction captionAction=this.holder.captionAction;
        this.list.removeItem(captionAction);
    }
}
