/*
 * Runnable that SourceConfigCallback posts after enabling button 100. It finds that row's
 * button-action position by id and notifies the settings fragment so the change is drawn.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.GuidedAction;

public final class LongRowNotifier implements Runnable {
    public final SetupActivity.DvrSettingsFragment activity;
    public final GuidedAction row;

    public LongRowNotifier(SetupActivity.DvrSettingsFragment activity, GuidedAction row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        activity.notifyButtonActionChanged(activity.findButtonActionPositionById(row.getId()));
    }
}
