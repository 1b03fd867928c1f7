/*
 * A movie sync run inside the EPG worker. Whether a source was synced recently is decided by the
 * EPG result task's isSourceFresh. When the run goes idle, the movie last-sync time is saved to
 * settings. An empty results map, or one with only false values, leaves the stored time unchanged.
 */
package tasks;

import android.content.Context;

import app.settings.TvSettings;
import app.settings2.Availability;

import java.util.HashMap;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.MovieSyncTask;

public final class EpgMovieSyncTask extends MovieSyncTask {

    public final EpgSyncService service;
    public final EpgSyncResultTask epgTask;
    public final TvSettings holder;
	
    public EpgMovieSyncTask(EpgSyncService service, Context context, boolean allPages, Availability progress, EpgSyncResultTask epgTask, TvSettings holder) {
        super(context, allPages, progress);
		
		this.service = service;
		this.epgTask = epgTask;
		this.holder = holder;
    }
	
	@Override
    public final boolean isRecentlySynced(Integer sourceId) {
        return epgTask.isSourceFresh(sourceId);
    }
	
	@Override
	public final void onIdle(HashMap results) {
		// Nothing is saved when service.isStopped() is true or no source reported true.
		if (!service.isStopped() && results.containsValue(true)) {
			//
			// Only save the last sync time if something was synced
			//
			
			Long lastSync = System.currentTimeMillis();
			// For example, results {1=false, 2=true} with the worker still running store the
			// current time, while {1=false} stores nothing.
			holder.setMoviesLastSync(lastSync);
		}
	}
    
};
