/*
 * A series sync run by the series worker. When it ends, it stores the series last-sync time only
 * if the worker is still running and at least one source reported true. It then broadcasts a home
 * screen sync start to TaskReceiver carrying syncType3. Unlike HomescreenSyncTask, it keeps the
 * inherited isRecentlySynced.
 */
package tasks;

import android.content.Context;
import android.content.Intent;

import app.settings2.Availability;
import app.settings.TvSettings;

import java.util.HashMap;

import se.elvinix.tvlibrary.core.data.SeriesSyncService;
import se.elvinix.tvlibrary.core.data.SeriesSyncer;
import se.elvinix.tvlibrary.core.data.TaskReceiver;

/**
 * Series sync of the series service that starts a home screen sync when done
 */
public final class SeriesHomescreenTask extends SeriesSyncer {

    public final SeriesSyncService service;
    public final TvSettings holder;
    public final int syncType3;

    public SeriesHomescreenTask(SeriesSyncService service, Context context, boolean allPages, Availability progress, TvSettings holder, int syncType3) {
        super(context, allPages, progress);
		
		this.service = service;
		this.holder = holder;
        this.syncType3 = syncType3;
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

		// This broadcast happens whatever the outcome above, including a stopped worker or an
		// empty results map.
		Context context;
		Intent intent = new Intent(context = service.getApplicationContext(), TaskReceiver.class);
		intent.putExtra("sync_internal", syncType3);

		intent.setAction("se.elvinix.intent.TASK_START_HOMESCREEN_SYNC");
		context.sendBroadcast(intent);
    }

};
