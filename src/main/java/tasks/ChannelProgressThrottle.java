/*
 * Records channel counts per source and program counts per channel in the service's shared result
 * builder, and publishes them as worker progress at most once per 500 ms. Both setters write a key
 * and then call scheduleUpdate, which either publishes now or reposts itself on the main looper.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;





import se.elvinix.tvlibrary.core.data.EpgSyncService;

public final class ChannelProgressThrottle {
	public final EpgSyncService service;
	public final Handler handler;

	public ChannelProgressThrottle(EpgSyncService service) {
		this.service = service;
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	public final void setChannelCount(int sourceId, int channelCount) {
		service.resultHolder.putInt("channels_"+sourceId, channelCount);
		
		scheduleUpdate();
	}
	
	public final void setProgramCount(int channelId, int programCount) {
		service.resultHolder.putInt("programs_"+channelId, programCount);
		
		scheduleUpdate();
	}

	/**
	 * Publishes the worker progress at most every 500 ms, otherwise defers it
	 */
	public final void scheduleUpdate() {
		if (System.currentTimeMillis() - service.lastRunTime > 500) {
			service.lastRunTime = System.currentTimeMillis();
			
			androidx.work.Data progress = service.resultHolder.build();
			
			// WorkManager applies progress updates
			// in order.
			service.setProgressAsync(progress);
		} else {
			// Clearing this handler's pending callbacks keeps a single deferred retry queued. For
			// example, calls 100 ms and 300 ms after the last publish each reschedule, and only
			// the retry near 800 ms publishes.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(() -> scheduleUpdate(), 500);
		}
	}
}
