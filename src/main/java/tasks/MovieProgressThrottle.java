package tasks;

import android.os.Handler;
import android.os.Looper;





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
		service.resultHolder.putInt("movies_"+sourceId, movieCount);
		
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
			
			androidx.work.Data progress = service.resultHolder.build();
			
			// WorkManager applies progress updates in the order they are
			// published.
			service.setProgressAsync(progress);
		} else {
			// All pending posts on this handler are dropped first, so only the newest deferred
			// call remains.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(
				() -> scheduleUpdate(),
				500
			);
		}
	}
}
