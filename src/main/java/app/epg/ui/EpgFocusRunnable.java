/*
 * If the host reports no recording ids, posts a task that shows the no-channels panel. Otherwise
 * it posts one that hides it. Either task goes to the panel's view, so it runs on that view's
 * queue, and the focus flag passes through unchanged.
 */
package app.epg.ui;

import android.view.View;

import se.quanotec.sparkle.epg.EpgController;

public final class EpgFocusRunnable implements Runnable {
    public final EpgController epg;
    public final boolean focus;

    public EpgFocusRunnable(EpgController epg, boolean focus) {
        this.epg = epg;
        this.focus = focus;
    }

    @Override
    public final void run() {
        EpgController epg = this.epg;
        EpgController.NoChannelsPanel noChannelsPanel = epg.noChannels;
        // Without a panel nothing is posted, which also protects the two tasks, since they
        // dereference noChannels without checking.
        if (noChannelsPanel != null) {
            View noChannelsView = noChannelsPanel.noChannelsView;
            boolean empty = epg.host.getRecordingIds().isEmpty();
            boolean focus = this.focus;
            if (empty) {
                noChannelsView.post(new EpgShowRunnable(epg, focus));
            } else {
                noChannelsView.post(new EpgHideRunnable(epg, focus));
            }
        }
    }
}
