/*
 * Gives input focus to the first item in the shared items list, but only if the list is non-empty
 * and that item's view exists.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

public final class FocusFirstItemRunnable implements Runnable {
    public final SelectItemTask task;

    public FocusFirstItemRunnable(SelectItemTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (!task.activity.items.isEmpty() && task.activity.items.get(0).getView() != null) {
            task.activity.items.get(0).getView().requestFocus();
        }
    }
}
