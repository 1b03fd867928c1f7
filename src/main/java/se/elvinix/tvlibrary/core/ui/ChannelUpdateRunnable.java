/*
 * Refreshes one row of the input settings fragment. The action's position is looked up by its id
 * only when the runnable runs, and is then passed to notifyActionChanged.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.GuidedAction;

public final class ChannelUpdateRunnable implements Runnable {
    public final SetupActivity.InputSettingsFragment fragment;
    public final GuidedAction item;

    public ChannelUpdateRunnable(SetupActivity.InputSettingsFragment inputSettingsFragment, GuidedAction action) {
        this.fragment = inputSettingsFragment;
        this.item = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SetupActivity.InputSettingsFragment inputSettingsFragment = this.fragment;
        inputSettingsFragment.notifyActionChanged(inputSettingsFragment.findActionPositionById(this.item.getId()));
    }
}
