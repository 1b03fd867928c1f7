/*
 * Runnable that redraws one button action of the task's browse fragment. When it runs, it finds
 * the row's current position by its id and notifies the fragment that this position changed.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.GuidedAction;

public final class ActionRowUpdater implements Runnable {
    public final PathListTask task;
    public final GuidedAction row;

    public ActionRowUpdater(PathListTask task, GuidedAction row) {
        this.task = task;
        this.row = row;
    }

    @Override
    public void run() {
        task.activity.notifyButtonActionChanged(task.activity.findButtonActionPositionById(row.getId()));
    }
}
