/*
 * Worker that reads sync_internal, defaulting to 0, and runs a DvrSyncTask on its own thread,
 * always returning success.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tasks.DvrSyncTask;

public class DvrSyncService extends Worker {

    public DvrSyncService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final void onStopped() { }

    @Override
    public final ListenableWorker.Result.Success doWork() {
        int internal = getInputData().getInt("sync_internal", 0);
        Context appContext = getApplicationContext();
        // run() is called directly, so doWork returns only after the task finishes.
        new DvrSyncTask(DvrSyncService.this, appContext, internal).run();
        return new ListenableWorker.Result.Success();
    }
}
