package se.elvinix.tvlibrary.core.data;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tasks.DvrSyncTask;

/**
 * Runs DvrSyncTask to completion within the worker. It always reports success.
 */
public class DvrSyncService extends Worker {

    public DvrSyncService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final void c() { }

    @Override
    public final ListenableWorker.Result.Success e() {
        WorkerParameters params = this.b;
        int internal = params.b.b(0, "sync_internal");
        Context appContext = this.a;
        new DvrSyncTask(DvrSyncService.this, appContext, internal).run();
        return new ListenableWorker.Result.Success();
    }
}
