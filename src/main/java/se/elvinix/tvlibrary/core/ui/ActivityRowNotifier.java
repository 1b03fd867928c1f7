/*
 * Runnable that redraws one guided action in the owner's fragment. It looks up the row's position
 * by id when it runs, not when it is created, so a position shift in between is picked up.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

public final class ActivityRowNotifier implements Runnable {
    public final ChannelListCallback owner;
    public final GuidedAction row;

    public ActivityRowNotifier(ChannelListCallback owner, GuidedAction row) {
        this.owner = owner;
        this.row = row;
    }

    @Override
    public void run() {
        GuidedStepSupportFragment fragment = owner.fragment;
        fragment.notifyActionChanged(fragment.findActionPositionById(row.getId()));
    }
}
