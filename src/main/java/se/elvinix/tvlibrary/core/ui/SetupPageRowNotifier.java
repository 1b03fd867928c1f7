/*
 * Runnable that redraws one action of the input-settings fragment, looking up the row's position
 * by id when it runs and notifying that position changed.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.GuidedAction;

public final class SetupPageRowNotifier implements Runnable {
    public final SetupActivity.InputSettingsFragment activity;
    public final GuidedAction row;

    public SetupPageRowNotifier(SetupActivity.InputSettingsFragment activity, GuidedAction row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        activity.notifyActionChanged(activity.findActionPositionById(row.getId()));
    }
}
