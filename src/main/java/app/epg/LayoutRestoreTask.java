/*
 * Posted work that finishes a grid change. It optionally hides the horizontal grid, then lifts
 * layout suppression on the vertical grid so any layout requested in the meantime can run.
 */
package app.epg;

import android.view.View;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

public final class LayoutRestoreTask implements Runnable {

    public final boolean hideFirst;

    public final HorizontalGridView horizontalGrid;

    public final boolean suppressLayoutFlag;

    public final VerticalGridView verticalGrid;

    public LayoutRestoreTask(boolean hideFirst, HorizontalGridView horizontalGridView, boolean suppressLayoutFlag, VerticalGridView verticalGridView) {
        this.hideFirst = hideFirst;
        this.horizontalGrid = horizontalGridView;
        this.suppressLayoutFlag = suppressLayoutFlag;
        this.verticalGrid = verticalGridView;
    }

    @Override
    public final void run() {
        int flags = EpgPlaybackFragment.DEFAULT_FLAGS;
        if (this.hideFirst) {
            // horizontalGrid is not null-checked, so a task with hideFirst set needs a non-null
            // grid.
            this.horizontalGrid.setVisibility(View.GONE);
        }
        if (this.suppressLayoutFlag) {
            // The vertical grid may be null; the suppression flag is then ignored.
            RecyclerView recyclerView = this.verticalGrid;
            if (recyclerView != null) {
                recyclerView.suppressLayout(false);
            }
        }
    }
}
