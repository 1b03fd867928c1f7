package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * The RefreshRowTask is a simple runnable that removes the
 * audio track action.
 */
public final class RefreshRowTask implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public RefreshRowTask(PlaybackFragment.PlaybackControls holder,ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    public final void run() {
        // The action is read from the holder when the task runs. A field replaced before then is
        // the one removed.
        PlaybackFragment.AudioTrackAction action=this.holder.audioTrackAction;
        this.list.removeItem(action);
    }
}
