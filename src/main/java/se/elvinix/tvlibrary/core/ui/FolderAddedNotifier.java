/*
 * PathListTask posts one of these for each folder row. The position field holds the row id, which
 * is mapped through findButtonActionPositionById when the runnable executes.
 */
package se.elvinix.tvlibrary.core.ui;

public final class FolderAddedNotifier implements Runnable {
    public final PathListTask task;
    public final int position;

    public FolderAddedNotifier(PathListTask task, int position) {
        this.task = task;
        this.position = position;
    }

    @Override
    public void run() {
        task.activity.notifyActionChanged(task.activity.findButtonActionPositionById(position));
    }
}
