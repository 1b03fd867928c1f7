package tasks;

import android.content.Context;
import android.content.SharedPreferences;

import logging.LogHelper;
import app.settings.TvSettings;
import app.settings2.Availability;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.TvContentSyncThread;

/**
 * Sync thread that stores finished mode 1 results and releases whoever waits on doneLatch.
 */
public final class EpgSyncResultTask extends TvContentSyncThread {

    public final EpgSyncService service;
	/**
	 * Results of the syncs
	 */
	public final ArrayList results;
	
	public final int mode;
	public final int actionCode;
    public final TvSettings holder;
	public final CountDownLatch doneLatch;

	public EpgSyncResultTask(EpgSyncService service, Context context, LogHelper logger, int mode, int syncInterval, boolean channelsSync, boolean programSync, Integer channelId, String tag, Long syncIntervalMs, Availability progress, int resultMode, ArrayList results, TvSettings holder, int syncOptInNext, CountDownLatch doneLatch) {
		super(context, logger, mode, syncInterval, channelsSync, programSync, channelId, tag, syncIntervalMs, progress);
		
		this.service = service;
		// The field mode holds resultMode, not the mode passed to the superclass.
		this.mode = resultMode;
		this.results = results;
		this.holder = holder;
		// actionCode is what gets stored as epg_action after a mode 1 sync.
		this.actionCode = syncOptInNext;
		this.doneLatch = doneLatch;
	}
	
	@Override
	public final void onSyncFinished(Map<Integer, Boolean> results) {
        SharedPreferences prefs = holder.preferences;
        
        // Results and preferences are skipped for other modes or when service.isStopped() is true.
        if (mode == 1 && !service.isStopped()) {
            this.results.add(results);

            // Store the action and the last sync time only for mode 1 syncs that were not stopped
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("epg_action", actionCode);
            prefsEditor.apply();

            //
            // We consider this time to be the last sync time
            //

            long now = System.currentTimeMillis();
            
            prefsEditor = prefs.edit();
            prefsEditor.putLong("epg_last_sync", now);
            prefsEditor.apply();
        }
        
        // Superclass handling runs before the latch is released, so waiters resume after it has
        // returned.
        super.onSyncFinished(results);
		
        // Counted down whether or not results were stored, so a waiting thread is never left
        // blocked here.
        doneLatch.countDown();
    }
	
}
