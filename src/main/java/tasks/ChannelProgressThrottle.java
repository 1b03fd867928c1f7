package tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.work.WorkerParameters;

import concurrent.FutureBuilder;
import app.epg.DeferredTask;
import futures.NamedTaskResolver;

import java.util.UUID;

import workprogress.ProgressReporter;
import workprogress.ProgressUpdate;
import workprogress.SerialTaskQueue;

import se.elvinix.tvlibrary.core.data.EpgSyncService;

/**
 * Stores channel counts per source and program counts per channel, then publishes worker progress
 * at a limited rate.
 */
public final class ChannelProgressThrottle {
	public final EpgSyncService service;
	public final Handler handler;

	public ChannelProgressThrottle(EpgSyncService service) {
		this.service = service;
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	public final void onChannelsSynced(int sourceId, int channelCount) {
		service.resultHolder.c(channelCount, "channels_"+sourceId);
		
		scheduleUpdate();
	}
	
	public final void onProgramsSynced(int channelId, int programCount) {
		service.resultHolder.c(programCount, "programs_"+channelId);
		
		scheduleUpdate();
	}

	/**
	 * Publishes the worker progress at most every 500 ms, otherwise defers it
	 */
	public final void scheduleUpdate() {
		// lastRunTime lives on the service, so throttles sharing one service also share one 500 ms
		// window.
		if (System.currentTimeMillis() - service.lastRunTime > 500) {
			service.lastRunTime = System.currentTimeMillis();
			
			androidx.work.c_2 progress = service.resultHolder.a();
			
			WorkerParameters params = service.b;
			ProgressReporter reporter = params.g;
			UUID id = params.a;
			SerialTaskQueue executor = reporter.taskExecutor.serialExecutor;
			ProgressUpdate update = new ProgressUpdate(reporter, id, progress);
			// The update is queued on the reporter's serial executor, which keeps progress updates
			// in order.
			FutureBuilder.build(new NamedTaskResolver(executor, "updateProgress", update));
		} else {
			// Only one deferred call is kept: all pending posts on this handler are dropped before
			// a new one is posted 500 ms out.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new DeferredTask(5, this), 500);
		}
	}
}
