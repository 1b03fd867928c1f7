/*
 * Worker that runs SeriesHomescreenTask with the force flag, the internal value and a CancelHandle
 * bound to this worker, then returns success carrying sync_result true. SeriesSyncMonitor is a
 * process-wide LiveData singleton of the same shape as the other sync monitors.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.LinkedHashMap;
import java.util.Map;

import app.settings.TvSettings;

import tasks.SeriesHomescreenTask;

public class SeriesSyncService extends Worker {
    public SeriesSyncService(Context context, WorkerParameters params) {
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
        Context context = getApplicationContext();
        // The CancelHandle reads isStopped from this worker, so a stop requested by WorkManager
        // becomes visible to the running task.
        new SeriesHomescreenTask(SeriesSyncService.this, context, forceSync, new EpgSyncService.CancelHandle(SeriesSyncService.this), settings, internal).run();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sync_result", true);
        Data output = new Data(data);
        // The output is true whatever the task did, since nothing from the task is checked.
        return new ListenableWorker.Result.Success(output);
    }

    public static final class SeriesSyncMonitor {
        public final MutableLiveData<Long> syncTime;

        public SeriesSyncMonitor() {
            syncTime = new MutableLiveData<>();
        }

        public static SeriesSyncMonitor instance;

        public static SeriesSyncMonitor getInstance() {
            // The outer check avoids locking once the instance exists; the inner one keeps racing
            // callers to a single instance.
            if (instance == null) {
                synchronized (SeriesSyncMonitor.class) {
                    if (instance == null) {
                        instance = new SeriesSyncMonitor();
                    }
                }
            }
            return instance;
        }

        /**
         * Trigger an update of the sync time
         */
        public final void updateSyncTime() {
            // Without observers, a stored time is cleared to null so it is not replayed to the
            // next observer.
            if (syncTime.hasActiveObservers())
                syncTime.postValue(System.currentTimeMillis());
            else if (syncTime.getValue() != null)
                syncTime.postValue(null);
        }
    }
}
