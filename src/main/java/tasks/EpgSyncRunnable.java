/*
 * Refreshes one movie record from its source when it is stale. It loads the record by id and
 * returns early if the record is missing, was updated within the synchronization interval, or has
 * no source that can be created. Otherwise it starts an ImageLoadRequest with a MovieUpdateTask
 * that holds a latch, and blocks the calling thread on that latch for at most ten seconds.
 */
package tasks;

import android.content.Context;

import app.epg2.EpgSource;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.TvRepository;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.data.ImageLoadRequest;
import se.elvinix.tvlibrary.core.data.MovieSyncTask;
import se.elvinix.tvlibrary.core.data.MovieUpdateTask;

public final class EpgSyncRunnable implements Runnable {

    public final Context context;
    public final Long tuple;
    public final MovieSyncTask.Callback listener;
    
	public EpgSyncRunnable(Context context, Long tuple, MovieSyncTask.Callback listener) {
        this.context = context;
        this.tuple = tuple;
        this.listener = listener;
    }

	@Override
	public final void run() {
        TvRepository provider = new TvRepository(context);
        MovieRecord record = provider.getMovie(tuple);
        
        if (record == null) {
            return;
        }
        
        //
        // Skip the update if the movie was synced within the synchronization interval
        //

		Long lastUpdate = record.lastUpdated;
		long synchronizationInterval = new TvSettings(context).getSynchronizationInterval(TimeUnit.DAYS.toMillis(1));

        // A stored interval of 0 is replaced by one day (86,400,000 ms). Otherwise the skip check
        // below would almost never hold.
        if (synchronizationInterval == 0) {
            synchronizationInterval = TimeUnit.DAYS.toMillis(1);
        }
        
        // A null lastUpdated never skips. With a one-day interval, a record updated 23 hours ago
        // is skipped and one updated 25 hours ago is refreshed.
        if (lastUpdate != null && System.currentTimeMillis() - lastUpdate <= synchronizationInterval) {
            return;
        }

        EpgSource source = ChannelKind.createRecord(context, new TvSettings(context), null, record.sourceId.intValue());
        
        if (source == null) {
            return;
        }
        
        //
        // Wait for the update using a latch
        //
        
        CountDownLatch latch = new CountDownLatch(1);
        // The record is handed to both the request and the update task, and the task receives the
        // latch, which this thread waits on.
        ImageLoadRequest job = new ImageLoadRequest(source, record);
            
        MovieUpdateTask task = new MovieUpdateTask(record, context, listener, latch);
        job.load(task);

        try {
            // The boolean result is ignored, so a timeout and an interruption both simply end
            // run().
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
        }
	}

}
