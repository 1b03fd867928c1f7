/*
 * Immutable bundle of the executor, event repository, sync listener and task scheduler used by
 * sync work; CallbackAdapter's task reads the repository and listener from it.
 */
package app.sync;

import app.scheduler.TaskScheduler;
import app.store.EventRepository;

import java.util.concurrent.Executor;

public final class SyncDependencies {
    public final Executor executor;
    public final EventRepository repository;
    public final SyncListener listener;
    public final TaskScheduler jobScheduler;

    public SyncDependencies(Executor executor, EventRepository repository, SyncListener listener, TaskScheduler jobScheduler) {
        this.executor = executor;
        this.repository = repository;
        this.listener = listener;
        this.jobScheduler = jobScheduler;
    }
}
