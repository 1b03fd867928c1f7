/*
 * A Runnable that broadcasts the EPG sync finished action to TaskReceiver, carrying the sync type
 * and tag fixed at construction and using the service's application context.
 */
package tasks;

import android.content.Context;
import android.content.Intent;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;

public final class EpgFinishedBroadcast implements Runnable {
	public final EpgSyncService service;
    public final int syncType;
    public final String syncTag;

	public EpgFinishedBroadcast(EpgSyncService service, int syncType, String syncTag) {
		this.service = service;
        this.syncType = syncType;
        this.syncTag = syncTag;
	}

	@Override
    public final void run() {
		Context context;
        Intent intent = new Intent(context = service.getApplicationContext(), TaskReceiver.class);
        intent.putExtra("sync_internal", syncType);
        // The receiver gets both extras, so it can tell which sync type and tag just finished.
        intent.putExtra("sync_tag", syncTag);
		
        intent.setAction("se.elvinix.intent.TASK_FINISHED_EPG_SYNC");
        context.sendBroadcast(intent);
    }

}
