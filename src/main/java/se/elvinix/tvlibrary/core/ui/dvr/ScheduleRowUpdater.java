/*
 * A Runnable that brings the fragment's rows adapter in line with its recordings list, adding or
 * removing the mDetailsAdapter row depending on whether mRecordingsRow holds entries.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import androidx.leanback.widget.ListRow;

public final class ScheduleRowUpdater implements Runnable {
    public final ScheduleActivity.ScheduleDetailsFragment activity;

    public ScheduleRowUpdater(ScheduleActivity.ScheduleDetailsFragment activity) {
        this.activity = activity;
    }

    // Keeps the recordings row in the adapter only while it has entries
    @Override
    public final void run() {
        ScheduleActivity.ScheduleDetailsFragment fragment = this.activity;
        if (fragment.mRecordingsRow.size() > 0) {
            androidx.leanback.widget.ArrayObjectAdapter rowsAdapter = fragment.adapter;
            ListRow recordingsRow = fragment.mDetailsAdapter;
            // indexOf gives -1 only when the row is absent, so repeated runs add the row at most
            // once.
            if (rowsAdapter.indexOf(recordingsRow) == -1) {
                fragment.adapter.add(fragment.mDetailsAdapter);
                fragment.adapter.notifyArrayItemRangeChanged(0, 1);
            }
            return;
        }
        // This branch also runs when the row is already absent; remove then changes nothing, but
        // the change notice for position 0 is still sent.
        fragment.adapter.remove(fragment.mDetailsAdapter);
        fragment.adapter.notifyArrayItemRangeChanged(0, 1);
    }
}
