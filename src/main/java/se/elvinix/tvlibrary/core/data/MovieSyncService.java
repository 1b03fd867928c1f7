package se.elvinix.tvlibrary.core.data;

import android.content.Context;

import androidx.lifecycle.q_2;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.settings.TvSettings;
import app.epg.ActionCallback;

import java.util.LinkedHashMap;
import java.util.Map;

import tasks.MovieSyncTask;

/**
 * Runs MovieSyncTask to completion and returns output with "sync_result" set to true.
 */
public class MovieSyncService extends Worker {
    public MovieSyncService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final void c() { }

    @Override
    public final ListenableWorker.Result.Success e() {
        Object lock = TvSettings.lock;
        TvSettings settings = new TvSettings(this.a);
        WorkerParameters params = this.b;
        int internal = params.b.b(0, "sync_internal");
        String tag = params.b.c("sync_tag");
        boolean forceSync = params.b.a("sync_force_sync");
        ActionCallback callback = new ActionCallback(1, MovieSyncService.this);
        Context context = this.a;
        new MovieSyncTask(MovieSyncService.this, context, forceSync, callback, settings).run();
        // "sync_result" is always true, whatever MovieSyncTask did.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sync_result", true);
        Data output = new Data(data);
        Data.b_2.c(output);
        return new ListenableWorker.Result.Success(output);
    }

    /**
     * Process-wide holder of the last movie sync time, created on the first getInstance call.
     */
    public static final class MovieSyncMonitor {
        public final q_2<Long> syncTime;

        public MovieSyncMonitor(){
            syncTime = new q_2<>();
        }

        public static MovieSyncMonitor instance;
        public static MovieSyncMonitor getInstance() {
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
            if (syncTime.e())
                syncTime.j(System.currentTimeMillis());
            else if (syncTime.d() != null)
                syncTime.j(null);
        }
    }
}
