/*
 * Moves focus backward when clicked. It looks up each listed id inside the parent and, for the
 * view currently holding focus, asks the grid for its adjacent view (passing -1). It then tells
 * the grid about the change and focuses that view.
 */
package ui.cards;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.elvinix.tvlibrary.core.ui.view.NavigationFragment;

public final class FocusMoveClickListener implements View.OnClickListener {

    public final NavigationFragment grid;
    public final List<Integer> focusIds;
    public final ViewGroup parent;

    public FocusMoveClickListener(NavigationFragment grid, List<Integer> focusIds, ViewGroup parent) {
        this.grid = grid;
        this.focusIds = focusIds;
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        int expanderId = NavigationFragment.expanderId;
        for (Integer focusId : focusIds) {
            View focusView = parent.findViewById(focusId);
            if (focusView != null && focusView.hasFocus()) {
                View nextFocus = grid.findAdjacentView(focusView, -1);
                if (nextFocus != null) {
                    // The grid is told about the new focus before requestFocus is called, so its
                    // own bookkeeping is updated first.
                    grid.onChildFocusChanged(nextFocus, null);
                    nextFocus.requestFocus();
                }
            }
        }
    }
}
