/*
 * PathListTask posts this after changing button 102's enabled and focusable flags. It redraws that
 * button by finding its current position from the row id.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.GuidedAction;

public final class ParentRowUpdater implements Runnable {
    public final PathListTask task;
    public final GuidedAction row;

    public ParentRowUpdater(PathListTask task, GuidedAction row) {
        this.task = task;
        this.row = row;
    }

    @Override
    public void run() {
        task.activity.notifyButtonActionChanged(task.activity.findButtonActionPositionById(row.getId()));
    }
}
