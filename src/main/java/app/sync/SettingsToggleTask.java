/*
 * Wraps one target that is a SyncManager when run as a scheduled task (its metrics store is reset)
 * and a DataItem when used as a change listener (its enabled flag is pushed to the listener).
 */
package app.sync;

import app.data.DataItem;
import app.events.AdapterHelper.ChangeListener;
import app.holder.ListHolder;
import app.scheduler.TaskScheduler.TaskCallback;

public final class SettingsToggleTask implements ChangeListener, TaskCallback {
    public final Object target;

    public SettingsToggleTask(Object obj) {
        this.target = obj;
    }

    @Override // app.scheduler.TaskScheduler.TaskCallback
    public Object execute() {
        ((SyncManager) this.target).metricsStore.reset();
        return null;
    }

    @Override // app.events.AdapterHelper.ChangeListener
    public void accept(Object obj) {
        DataItem dataItem = (DataItem) this.target;
        ListHolder.BaseListener baseListener = (ListHolder.BaseListener) obj;
        boolean enabled = dataItem.enabled;
        baseListener.getClass();
        // The item's current enabled flag is forwarded unchanged to the listener.
        baseListener.onEnabledChanged(dataItem.enabled);
    }
}
