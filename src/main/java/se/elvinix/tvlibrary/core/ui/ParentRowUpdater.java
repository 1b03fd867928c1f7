package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.s_2;

/**
 * Posted after PathListTask changes row 102. The row id is read from row.a when this runs.
 */
public final class ParentRowUpdater implements Runnable {
    public final PathListTask task;
    public final s_2 row;

    public ParentRowUpdater(PathListTask task, s_2 row) {
        this.task = task;
        this.row = row;
    }

    @Override
    public void run() {
        task.activity.N1(task.activity.I1(row.a));
    }
}
