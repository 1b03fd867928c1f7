package tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.work.WorkerParameters;

import concurrent.FutureBuilder;
import futures.NamedTaskResolver;

import java.util.UUID;

import workprogress.ProgressReporter;
import workprogress.ProgressUpdate;
import workprogress.SerialTaskQueue;

import se.elvinix.tvlibrary.core.data.EpgSyncService;

/**
 * Stores movie counts per source and publishes worker progress at a limited rate.
 */
public final class MovieProgressThrottle {
	public final EpgSyncService service;
	public final Handler handler;

	public MovieProgressThrottle(EpgSyncService service) {
		this.service = service;
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	public final void onMoviesSynced(int sourceId, int movieCount) {
		service.resultHolder.c(movieCount, "movies_"+sourceId);
		
		scheduleUpdate();
	}

	/**
	 * Publishes the worker progress at most every 500 ms, otherwise defers it
	 */
	public final void scheduleUpdate() {
		// lastRunTime is kept on the service, so throttles of the same service share this 500 ms
		// window.
		if (System.currentTimeMillis() - service.lastRunTime > 500) {
			service.lastRunTime = System.currentTimeMillis();
			
			androidx.work.c_2 progress = service.resultHolder.a();
			
			WorkerParameters params = service.b;
			ProgressReporter reporter = params.g;
			UUID id = params.a;
			SerialTaskQueue executor = reporter.taskExecutor.serialExecutor;
			ProgressUpdate update = new ProgressUpdate(reporter, id, progress);
			// Queued on the serial executor, so updates are applied in the order they are
			// published.
			FutureBuilder.build(new NamedTaskResolver(executor, "updateProgress", update));
		} else {
			// All pending posts on this handler are dropped first, so only the newest deferred
			// call remains.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(
				new androidx.fragment.app.i_2(5, this),
				500
			);
		}
	}
}
