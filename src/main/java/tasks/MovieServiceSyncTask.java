package tasks;

import android.content.Context;

import app.settings2.Availability;
import app.settings.TvSettings;

import java.util.HashMap;

import se.elvinix.tvlibrary.core.data.MovieSyncService;
import se.elvinix.tvlibrary.core.data.MovieSyncTask;

/**
 * Movie sync for the movie service that saves the last sync time when it goes idle.
 */
public final class MovieServiceSyncTask extends MovieSyncTask {
    
    public final MovieSyncService service;
    public final TvSettings holder;

    public MovieServiceSyncTask(MovieSyncService service, Context context, boolean allPages, Availability progress, TvSettings holder) {
        super(context, allPages, progress);
        
        this.service = service;
        this.holder = holder;
    }
    
	@Override
	public final void onIdle(HashMap results) {
		// Nothing is saved when service.isStopped() is true or no source reported true.
		if (!service.isStopped() && results.containsValue(true)) {
			//
			// Only save the last sync time if something was synced
			//
			
			Long lastSync = System.currentTimeMillis();
			holder.setMoviesLastSync(lastSync);
		}
	}
    
};
