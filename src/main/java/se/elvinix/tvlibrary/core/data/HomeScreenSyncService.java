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
    public final void onStopped() { }

    @Override
    public final ListenableWorker.Result.Success doWork() {
        int internal = getInputData().getInt("sync_internal", 0);
        Context appContext = getApplicationContext();
        new ChannelSyncTask(appContext, internal).run();
        return new ListenableWorker.Result.Success();
    }
}
