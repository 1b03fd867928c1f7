/*
 * Builds a SyncManager from injected providers and a listener module, adding a Clock and a
 * ChannelKind created locally rather than injected.
 */
package app.sync;

import android.content.Context;

import app.config.SyncConfig;
import app.di.Factory;
import app.inject.Provider;
import app.modules.ListenerModule;
import app.scheduler.TaskScheduler;
import app.sourcefactory.ChannelKind;
import app.store.EventRepository;
import app.store.MetricsStore;
import app.time.Clock;

import java.util.concurrent.Executor;

public final class SyncManagerFactory implements Factory {
    public final Provider<MetricsStore> cacheProvider;
    public final Provider<Context> contextProvider;
    public final Provider<SyncConfig> configProvider;
    public final Provider<Executor> executorProvider;
    public final ListenerModule module;
    public final Provider<EventRepository> repositoryProvider;
    public final Provider<TaskScheduler> schedulerProvider;

    /**
     * Arguments arrive as context, config, repository, listener module, executor, scheduler,
     * metrics store; the fields are assigned to match, so reordering arguments here silently swaps
     * dependencies of the same type.
     */
    public SyncManagerFactory(Provider provider, Provider provider2, Provider provider3, ListenerModule listenerModule, Provider provider4, Provider provider5, Provider provider6) {
        this.contextProvider = provider;
        this.configProvider = provider2;
        this.repositoryProvider = provider3;
        this.module = listenerModule;
        this.executorProvider = provider4;
        this.schedulerProvider = provider5;
        this.cacheProvider = provider6;
    }

    @Override // app.di.Factory
    public final Object get() {
        // Each call builds a new SyncManager with fresh Clock and ChannelKind instances; the
        // argument order must match the SyncManager constructor.
        return new SyncManager(this.contextProvider.get(), this.configProvider.get(), this.repositoryProvider.get(), (SyncListener) this.module.get(), this.executorProvider.get(), this.schedulerProvider.get(), new Clock(5), new ChannelKind(4), this.cacheProvider.get());
    }
}
