package tasks;

import android.os.Handler;
import android.os.Looper;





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
		service.resultHolder.putInt("series_"+sourceId, seriesCount);
		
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
			
			androidx.work.Data progress = service.resultHolder.build();
			
			// WorkManager applies progress updates in the order they are published.
			service.setProgressAsync(progress);
		} else {
			// Clears every pending post on this handler, so at most one deferred call is waiting.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(
					() -> scheduleUpdate(),
					500
			);
		}
	}
}
