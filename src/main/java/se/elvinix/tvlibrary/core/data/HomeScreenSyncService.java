package se.elvinix.tvlibrary.core.data;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tasks.ChannelSyncTask;

/**
 * Runs ChannelSyncTask to completion within the worker. It always reports success.
 */
public class HomeScreenSyncService extends Worker {

    public HomeScreenSyncService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final void c() { }

    @Override
    public final ListenableWorker.Result.Success e() {
        WorkerParameters params = this.b;
        int internal = params.b.b(0, "sync_internal");
        Context appContext = this.a;
        new ChannelSyncTask(appContext, internal).run();
        return new ListenableWorker.Result.Success();
    }
}
