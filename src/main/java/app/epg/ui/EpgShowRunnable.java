/*
 * Passes 0 to the no-channels panel's setNoChannelsVisibility. If focus was requested and the
 * guide is on screen, focuses the panel's view rather than the guide.
 */
package app.epg.ui;

import se.quanotec.sparkle.epg.EpgController;

public final class EpgShowRunnable implements Runnable {
    public final EpgController epg;
    public final boolean focus;

    public EpgShowRunnable(EpgController epg, boolean focus) {
        this.epg = epg;
        this.focus = focus;
    }

    @Override
    public final void run() {
        EpgController epg = this.epg;
        // Assumes noChannels is non-null, which EpgFocusRunnable checks before posting.
        EpgController.NoChannelsPanel noChannelsPanel = epg.noChannels;
        noChannelsPanel.setNoChannelsVisibility(0);
        if (focus && epg.epg.isShown()) {
            noChannelsPanel.noChannelsView.requestFocus();
        }
    }
}
