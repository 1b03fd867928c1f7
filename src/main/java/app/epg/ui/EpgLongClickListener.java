/*
 * Long-click handler for the guide. It calls isAttached on every registered EpgRowListener and
 * reports the click as consumed if any of them returns true. The |= operator keeps calling every
 * listener rather than stopping at the first true, and with no listeners the result is false.
 */
package app.epg.ui;

import android.view.View;

import java.util.Iterator;

import se.quanotec.sparkle.epg.EpgController;

public final class EpgLongClickListener implements View.OnLongClickListener {
    public final EpgController epgView;

    public EpgLongClickListener(EpgController epgController) {
        this.epgView = epgController;
    }

    @Override  // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        boolean z = false;
        Iterator it = this.epgView.listeners.iterator();
        while(it.hasNext()) {
            z |= ((EpgController.EpgRowListener) it.next()).isAttached();
        }
        return z;
    }
}
