/*
 * Focus listener that hides the owning browse fragment's details when the view loses focus;
 * gaining focus does nothing, and nothing happens at all while fragment.Q0().O() returns true.
 */
package app.ui;

import android.view.View;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final BrowseFragment owner;

    public FocusChangeListener(BrowseFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        BrowseFragment fragment = owner;
        int focused = BrowseFragment.recordActionId;
        boolean isSeeking = fragment.Q0().O();
        if (!isSeeking) {
            if (!hasFocus) {
                fragment.hideDetails();
            }
        }
    }
}
