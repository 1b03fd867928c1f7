/*
 * Builds SyncDependencies on demand from injected providers and a listener module.
 */
package app.sync;

import app.di.Factory;
import app.inject.Provider;
import app.modules.ListenerModule;
import app.scheduler.TaskScheduler;
import app.store.EventRepository;

import java.util.concurrent.Executor;

public final class SyncDependenciesFactory implements Factory {
    public final Provider<Executor> executorProvider;
    public final ListenerModule module;
    public final Provider<EventRepository> repositoryProvider;
    public final Provider<TaskScheduler> schedulerProvider;

    /**
     * Arguments arrive as executor, repository, listener module, scheduler, which differs from the
     * field declaration order.
     */
    public SyncDependenciesFactory(Provider provider, Provider provider2, ListenerModule listenerModule, Provider provider3) {
        this.executorProvider = provider;
        this.repositoryProvider = provider2;
        this.module = listenerModule;
        this.schedulerProvider = provider3;
    }

    @Override // app.di.Factory
    public final Object get() {
        // Each call asks every provider again and builds a new bundle; the module's result must be
        // a SyncListener or the cast fails.
        return new SyncDependencies(this.executorProvider.get(), this.repositoryProvider.get(), (SyncListener) this.module.get(), this.schedulerProvider.get());
    }
}
