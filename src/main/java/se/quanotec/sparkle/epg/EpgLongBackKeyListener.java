/*
 * Consumes a back key event flagged as a long press by refreshing every row listener in the
 * controller's list, and passes any other key on.
 */
package se.quanotec.sparkle.epg;

import android.view.KeyEvent;
import android.view.View;

/**
 * Grid Long Back Key Listener.
 *
 */
public final class EpgLongBackKeyListener implements View.OnKeyListener {
    public final EpgController fragment;

    public EpgLongBackKeyListener(EpgController fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(View view, int v, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isLongPress()) {
            for (EpgController.EpgRowListener mgr : (java.util.ArrayList<EpgController.EpgRowListener>) this.fragment.listeners) {
                mgr.refresh();
            }
            // Returning true keeps this event from the view's default key handling.
            return true;
        }
        return false;
    }
}
