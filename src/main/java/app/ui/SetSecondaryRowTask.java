/*
 * Counterpart of InsertRowAt6Task: takes the holder's current pipAction when it runs and removes
 * it from the adapter, so the control row loses that button.
 */
package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * A simple runnable that removes the picture-in-picture action.
 */
public final class SetSecondaryRowTask implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public SetSecondaryRowTask(PlaybackFragment.PlaybackControls holder,ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    public final void run() {
        androidx.leanback.widget.PlaybackControlsRow.PictureInPictureAction pipAction=this.holder.pipAction;
        this.list.removeItem(pipAction);
    }
}
