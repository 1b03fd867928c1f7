/*
 * Runnable that refreshes one action row: when run, it takes the guided-step fragment held in the
 * callback's fragment field, finds the action's position by its id and calls notifyActionChanged
 * on that position.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

public final class SelectActionRunnable implements Runnable {
    public final ChannelListCallback fragment;
    public final GuidedAction action;

    public SelectActionRunnable(ChannelListCallback fragment, GuidedAction action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void run() {
        GuidedStepSupportFragment guidedFragment = fragment.fragment;
        guidedFragment.notifyActionChanged(guidedFragment.findActionPositionById(action.getId()));
    }
}
