/*
 * PathListTask posts one of these for each entry of the files list. When run, it maps the stored
 * row id to its button-action position and notifies that position changed.
 */
package se.elvinix.tvlibrary.core.ui;

public final class DirectoryAddedNotifier implements Runnable {
    public final PathListTask task;
    public final int position;

    public DirectoryAddedNotifier(PathListTask task, int position) {
        this.task = task;
        this.position = position;
    }

    @Override
    public void run() {
        task.activity.notifyActionChanged(task.activity.findButtonActionPositionById(position));
    }
}
