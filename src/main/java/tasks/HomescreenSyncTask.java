/*
 * A series sync run inside the EPG worker. When it ends, it records the series last-sync time if
 * the worker is still running and some source reported true. It then broadcasts a home screen sync
 * start to TaskReceiver with syncType2 in every case. Source freshness is delegated to the EPG
 * result task's isSourceFresh.
 */
package tasks;

import android.content.Context;
import android.content.Intent;

import app.settings.TvSettings;
import app.settings2.Availability;

import java.util.HashMap;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.SeriesSyncer;
import se.elvinix.tvlibrary.core.data.TaskReceiver;

/**
 * Series sync of the EPG service that starts a home screen sync when done
 */
public final class HomescreenSyncTask extends SeriesSyncer {

    public final EpgSyncService service;
	public final EpgSyncResultTask epgTask;
    public final TvSettings holder;
    public final int syncType2;

    public HomescreenSyncTask(EpgSyncService service, Context context, boolean allPages, Availability progress, EpgSyncResultTask epgTask, TvSettings holder, int syncType2) {
        super(context, allPages, progress);
		
		this.service = service;
		this.epgTask = epgTask;
		this.holder = holder;
        this.syncType2 = syncType2;
    }

	@Override
	public final void onSyncEnd(HashMap results) {
		if (!service.isStopped() && results.containsValue(true)) {
			//
			// Only save the last sync time if something was synced
			//
			
			Long lastSync = System.currentTimeMillis();
			holder.setSeriesLastSync(lastSync);
		}

		// The broadcast is sent even when the worker stopped or nothing synced, so a home screen
		// sync request follows every series run.
		Context context;
		Intent intent = new Intent(context = service.getApplicationContext(), TaskReceiver.class);
		intent.putExtra("sync_internal", syncType2);

		intent.setAction("se.elvinix.intent.TASK_START_HOMESCREEN_SYNC");
		context.sendBroadcast(intent);
    }
	
	@Override
    public final boolean isRecentlySynced(Integer sourceId) {
        // Sources the EPG task considers fresh are treated as recently synced here too.
        return epgTask.isSourceFresh(sourceId);
    }
    
};
