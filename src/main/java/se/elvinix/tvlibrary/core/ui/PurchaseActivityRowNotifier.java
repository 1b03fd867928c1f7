package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

/**
 * Posted to the main thread from ChannelListener. The row id is read from row.a when this runs,
 * not when it was posted.
 */
public final class PurchaseActivityRowNotifier implements Runnable {
    public final SetupActivity.InputSettingsFragment.ChannelListener owner;
    public final GuidedAction row;

    public PurchaseActivityRowNotifier(SetupActivity.InputSettingsFragment.ChannelListener owner, GuidedAction row) {
        this.owner = owner;
        this.row = row;
    }

    @Override
    public void run() {
        GuidedStepSupportFragment fragment = owner.fragment;
        fragment.notifyActionChanged(fragment.findActionPositionById(row.getId()));
    }
}
