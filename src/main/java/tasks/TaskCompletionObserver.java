package tasks;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import java.util.List;

/**
 * Watches the work tagged for one sync request and runs the callback once, when all of it has
 * finished.
 */
public final class TaskCompletionObserver implements Observer<List<WorkInfo>> {
    public final FragmentActivity activity;
    public final Runnable onComplete;
    public boolean done;

    public TaskCompletionObserver(FragmentActivity activity, Runnable onComplete) {
        this.activity = activity;
        this.onComplete = onComplete;
    }

    @Override
    public void onChanged(List<WorkInfo> infos) {
        // Nothing is enqueued yet while the list is empty.
        if (done || infos == null || infos.isEmpty()) return;
        for (WorkInfo info : infos) {
            if (!info.getState().isFinished()) return;
        }
        done = true;
        if (onComplete != null && !activity.isDestroyed()) {
            onComplete.run();
        }
    }
}
