package tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.work.WorkerParameters;

import concurrent.FutureBuilder;
import dvr.DeferredRunnable;
import futures.NamedTaskResolver;

import java.util.UUID;

import workprogress.ProgressReporter;
import workprogress.ProgressUpdate;
import workprogress.SerialTaskQueue;

import se.elvinix.tvlibrary.core.data.EpgSyncService;

/**
 * Stores series counts per source and publishes worker progress at a limited rate.
 */
public final class SeriesProgressThrottle {
	public final EpgSyncService service;
	public final Handler handler;

	public SeriesProgressThrottle(EpgSyncService service) {
		this.service = service;
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	public final void onSeriesSynced(int sourceId, int seriesCount) {
		service.resultHolder.c(seriesCount, "series_"+sourceId);
		
		scheduleUpdate();
	}

	/**
	 * Publishes the worker progress at most every 500 ms, otherwise defers it
	 */
	public final void scheduleUpdate() {
		// lastRunTime is shared through the service, so the throttles of one service share this
		// 500 ms window.
		if (System.currentTimeMillis() - service.lastRunTime > 500) {
			service.lastRunTime = System.currentTimeMillis();
			
			androidx.work.c_2 progress = service.resultHolder.a();
			
			WorkerParameters params = service.b;
			ProgressReporter reporter = params.g;
			UUID id = params.a;
			SerialTaskQueue executor = reporter.taskExecutor.serialExecutor;
			ProgressUpdate update = new ProgressUpdate(reporter, id, progress);
			// Queued on the serial executor, so progress updates are applied in order.
			FutureBuilder.build(new NamedTaskResolver(executor, "updateProgress", update));
		} else {
			// Clears every pending post on this handler, so at most one deferred call is waiting.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(
					new DeferredRunnable(5, this),
					500
			);
		}
	}
}
