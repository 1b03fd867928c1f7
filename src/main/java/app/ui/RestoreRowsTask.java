/*
 * Puts the skip previous and skip next actions back into the control row adapter, but only for
 * playback types 0 and 3. Each action is checked against the adapter's current items first, then
 * controlsVisible is set. It mirrors ClearRowsTask, which removes the same two actions and clears
 * that flag.
 */
package app.ui;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * The RestoreRowsTask is a simple runnable that adds the skip previous/next
 * actions back for playback types 0 and 3 and marks the controls as shown.
 */
public final class RestoreRowsTask implements Runnable {
    public final PlaybackFragment.PlaybackControls holder;
    public final ItemList.ItemAdapter list;
    public RestoreRowsTask(PlaybackFragment.PlaybackControls holder,ItemList.ItemAdapter list) {
        this.holder=holder;
        this.list=list;
    }
    public final void run() {
        PlaybackFragment.PlaybackControls holder=this.holder;
        PlaybackFragment pf = holder.outer;
        androidx.leanback.widget.PlaybackControlsRow.SkipNextAction skipNextAction = holder.skipNextAction;
        androidx.leanback.widget.PlaybackControlsRow.SkipPreviousAction skipPrevAction = holder.skipPreviousAction;

        int playbackType=pf.playbackType;
        ItemList.ItemAdapter list=this.list;
        // The contains check keeps an action from being inserted twice if this runs while it is
        // still present.
        boolean add = ((playbackType == 0 || playbackType==3) && !(list.items.contains(skipPrevAction)));
        // Math.min(0, size) is always 0 because a size is never negative, so skip previous goes
        // first.
        if(add) list.insertItem(Math.min(0,list.items.size()),skipPrevAction);

        add=((playbackType=holder.outer.playbackType)==0 || playbackType==3) && !(list.items.contains(skipNextAction));
        // Index 2 is clamped to the size: with one item, skip next lands at index 1 (the end);
        // with three or more, at index 2.
        if (add) list.insertItem(Math.min(2,list.items.size()),skipNextAction);

        // Set even when the playback type added no buttons.
        holder.controlsVisible=true;
    }
}
