/*
 * Passes 4 to the no-channels panel's setNoChannelsVisibility. If focus was requested and the
 * guide view is on screen, gives focus to the guide.
 */
package app.epg.ui;

import android.view.View;

import se.quanotec.sparkle.epg.EpgController;

public final class EpgHideRunnable implements Runnable {
    public final EpgController epg;
    public final boolean focus;

    public EpgHideRunnable(EpgController epg, boolean focus) {
        this.epg = epg;
        this.focus = focus;
    }

    @Override
    public final void run() {
        EpgController epg = this.epg;
        View parent = epg.epg;
        epg.noChannels.setNoChannelsVisibility(4);
        // isShown requires the view and all its ancestors to be visible, so a hidden guide never
        // takes focus.
        if (focus && parent.isShown()) {
            parent.requestFocus();
        }
    }
}
