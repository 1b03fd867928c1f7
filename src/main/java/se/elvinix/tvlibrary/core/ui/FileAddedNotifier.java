/*
 * PathListTask posts one of these for each filtered file row. When run, it maps the stored row id
 * to its button-action position and passes that to notifyActionChanged.
 */
package se.elvinix.tvlibrary.core.ui;

public final class FileAddedNotifier implements Runnable {
    public final PathListTask task;
    public final int position;

    public FileAddedNotifier(PathListTask task, int position) {
        this.task = task;
        this.position = position;
    }

    @Override
    public void run() {
        task.activity.notifyActionChanged(task.activity.findButtonActionPositionById(position));
    }
}
