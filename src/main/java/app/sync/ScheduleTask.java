/*
 * Holds a time value plus two objects whose roles depend on the constructor used. The SyncManager
 * form backs execute, which schedules a target's next run; the name and SortMenuFragment form
 * backs handle, which records an analytics event through the provided recorder.
 */
package app.sync;

import app.analytics.EventRecorder;
import app.deferred.Deferred.Completer;
import app.deferred.Provider;
import app.menu.SortMenuFragment;
import app.model.SyncTarget;
import app.scheduler.TaskScheduler.TaskCallback;

public final class ScheduleTask implements Completer, TaskCallback {
    public final Object extra;
    public final long time;
    public final Object type;

    public ScheduleTask(SyncManager syncManager, SyncTarget syncTarget, long j) {
        this.type = syncManager;
        this.extra = syncTarget;
        this.time = j;
    }

    public ScheduleTask(String str, long j, SortMenuFragment sortMenuFragment) {
        this.type = str;
        this.time = j;
        this.extra = sortMenuFragment;
    }

    @Override // app.deferred.Deferred.Completer
    public void handle(Provider provider) {
        ((EventRecorder) provider.get()).record((String) this.type, this.time, (SortMenuFragment) this.extra);
    }

    @Override // app.scheduler.TaskScheduler.TaskCallback
    public Object execute() {
        SyncManager syncManager = (SyncManager) this.type;
        // The next run is the clock's current time plus the stored offset; with a clock time of
        // 1000 and an offset of 500, 1500 is stored for the target.
        syncManager.store.setNextRunTime(syncManager.clock.getTime() + this.time, (SyncTarget) this.extra);
        return null;
    }
}
