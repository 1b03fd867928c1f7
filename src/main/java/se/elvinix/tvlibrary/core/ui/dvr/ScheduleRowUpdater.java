package se.elvinix.tvlibrary.core.ui.dvr;

import androidx.leanback.widget.i0_2;

public final class ScheduleRowUpdater implements Runnable {
    public final ScheduleActivity.ScheduleDetailsFragment activity;

    public ScheduleRowUpdater(ScheduleActivity.ScheduleDetailsFragment activity) {
        this.activity = activity;
    }

    // Keeps the recordings row in the adapter only while it has entries
    @Override
    public final void run() {
        ScheduleActivity.ScheduleDetailsFragment fragment = this.activity;
        if (fragment.recordingsAdapter.u.size() > 0) {
            androidx.leanback.widget.b_2 rowsAdapter = fragment.rowsAdapter;
            i0_2 recordingsRow = fragment.recordingsRow;
            // The index check stops the row from being added a second time when this runs again
            // while entries still exist.
            if (rowsAdapter.u.indexOf(recordingsRow) == -1) {
                fragment.rowsAdapter.h(fragment.recordingsRow);
                fragment.rowsAdapter.b(0, 1);
            }
            return;
        }
        // Reached whenever the recordings adapter is empty, whether or not the row is currently
        // present.
        fragment.rowsAdapter.k(fragment.recordingsRow);
        fragment.rowsAdapter.b(0, 1);
    }
}
