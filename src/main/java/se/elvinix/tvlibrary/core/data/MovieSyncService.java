/*
 * Worker that runs MovieServiceSyncTask with the sync_force_sync flag and a CancelHandle that
 * turns true when WorkManager stops the worker, then returns success with sync_result set to true.
 * MovieSyncMonitor is a process-wide LiveData holder built like the one in EpgSyncService.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.settings.TvSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import tasks.MovieServiceSyncTask;

public class MovieSyncService extends Worker {
    public MovieSyncService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final void onStopped() { }

    @Override
    public final ListenableWorker.Result.Success doWork() {
        Object lock = TvSettings.lock;
        TvSettings settings = new TvSettings(getApplicationContext());
        Data input = getInputData();
        int internal = input.getInt("sync_internal", 0);
        String tag = input.getString("sync_tag");
        boolean forceSync = input.getBoolean("sync_force_sync", false);
        EpgSyncService.CancelHandle callback = new EpgSyncService.CancelHandle(MovieSyncService.this);
        Context context = getApplicationContext();
        // run() blocks, so the success output is built only after the task returns, and it reports
        // true whatever the task did.
        new MovieServiceSyncTask(MovieSyncService.this, context, forceSync, callback, settings).run();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sync_result", true);
        Data output = new Data(data);
        return new ListenableWorker.Result.Success(output);
    }

    public static final class MovieSyncMonitor {
        public final MutableLiveData<Long> syncTime;

        public MovieSyncMonitor(){
            syncTime = new MutableLiveData<>();
        }

        public static MovieSyncMonitor instance;
        public static MovieSyncMonitor getInstance() {
            // Double-checked locking keeps a second instance from being created when two threads
            // call this at once.
            if (instance == null) {
                synchronized (MovieSyncMonitor.class) {
                    if (instance == null) {
                        instance = new MovieSyncMonitor();
                    }
                }
            }
            return instance;
        }

        /**
         * Trigger an update of the sync time
         */
        public final void updateSyncTime() {
            // Observed: post the current time; unobserved: post null to drop a stored time, so new
            // observers don't get a stale one.
            if (syncTime.hasActiveObservers())
                syncTime.postValue(System.currentTimeMillis());
            else if (syncTime.getValue() != null)
                syncTime.postValue(null);
        }
    }
}
