/*
 * Ties a TvProviderSyncTask to a DvrSyncService worker. Cancellation follows the worker's stopped
 * state. On completion it broadcasts a DVR sync start action to TaskReceiver carrying the worker's
 * sync_internal input.
 */
package tasks;

import android.content.Context;
import android.content.Intent;

import se.elvinix.tvlibrary.core.data.DvrSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.data.TvProviderSyncTask;

public final class DvrSyncTask extends TvProviderSyncTask {
		
	public final DvrSyncService service;
	
	public DvrSyncTask(DvrSyncService service, Context context, int syncInternal) {
        super(context, syncInternal);
		
		this.service = service;
    }
	    
    @Override
    public final void onSyncComplete() {
		// Read the sync flag from the worker's input data
		int syncInternal = service.getInputData().getInt("sync_internal", 0);
        
		Context context;
        Intent intent = new Intent(context = service.getApplicationContext(), TaskReceiver.class);
        // This value comes from the worker input, defaulting to 0 when the key is absent, and not
        // from the syncInternal passed to the constructor.
        intent.putExtra("sync_internal", syncInternal);
		
        intent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
        // The explicit TaskReceiver component plus the action string tell the receiver which task
        // to start.
        context.sendBroadcast(intent);
    }

	/**
	 * Cancellation follows the owning service's isStopped() state.
	 */
	@Override
	public final boolean isCancelled() {
		return service.isStopped();
	}
    
};
