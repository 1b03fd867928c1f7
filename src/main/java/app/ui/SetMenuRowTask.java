/*
 * Counterpart of InsertRowAt1Task: takes the holder's current recordAction when it runs and
 * removes it from the adapter, so the control row loses that button.
 */
package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * The SetMenuRowTask is a simple runnable that removes the record action.
 */
public final class SetMenuRowTask implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public SetMenuRowTask(PlaybackFragment.PlaybackControls holder,ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    public final void run() {
        PlaybackFragment.RecordAction recordAction=this.holder.recordAction;
        this.list.removeItem(recordAction);
    }
}
