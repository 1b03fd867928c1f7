/*
 * Refreshes one series record from its source and then notifies the listener. It loads the series
 * by id and returns silently if it is missing. When the series is fresh it skips the source call,
 * unless force was passed. Otherwise it runs a SeriesFilter with an EpisodeSyncCallback and waits
 * up to ten seconds on a latch. onSyncCompleted is reached on every path except a missing record.
 */
package tasks;

import android.content.Context;

import app.epg2.EpgSource;
import app.catalog.provider.Series;
import app.catalog.provider.TvRepository;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.data.EpisodeSyncCallback;
import se.elvinix.tvlibrary.core.data.SeriesFilter;
import se.elvinix.tvlibrary.core.data.SeriesSyncer;

public final class SeriesSyncRunnable implements Runnable {

    public final Context context;
    public final Long id;
    public final boolean refresh;
    public final SeriesSyncer.SeriesSyncListener listener;

    public SeriesSyncRunnable(Context context, Long id, SeriesSyncer.SeriesSyncListener listener, boolean force) {
        this.context = context;
        this.id = id;
        this.refresh = force;
        this.listener = listener;
    }

    @Override
    public final void run() {
        TvRepository provider = new TvRepository(context);
        Series record = provider.getSeries(id);
        
        if (record == null) {
            return;
        }
        
        // Stays false when refresh is set, which forces the fetch regardless of lastUpdated.
        boolean recentlySynced = false;
        
        //
        // Skip the update if the series was synced within the synchronization interval,
        // unless a refresh was requested
        //

        if (!refresh) {
            Long lastUpdate = record.lastUpdated;
            long synchronizationInterval = new TvSettings(context).getSynchronizationInterval(TimeUnit.DAYS.toMillis(1));
            
            // Zero falls back to one day, the same default passed to getSynchronizationInterval.
            if (synchronizationInterval == 0) {
                synchronizationInterval = TimeUnit.DAYS.toMillis(1);
            }
            
            // For example, with an interval of 86,400,000 ms and an update 3,600,000 ms ago,
            // 3,600,000 ≤ 86,400,000, so the fetch is skipped. A null lastUpdated never counts as
            // recent.
            if (lastUpdate != null && System.currentTimeMillis() - lastUpdate <= synchronizationInterval) {
                recentlySynced = true;
            }
        }
        
        if (!recentlySynced) {
            EpgSource source = ChannelKind.createRecord(context, new TvSettings(context), null, record.sourceId.intValue());
            
            // A null source skips the fetch but still falls through to the listener call below.
            if (source != null) {
                //
                // Wait for the update using a latch
                //
                
                CountDownLatch latch = new CountDownLatch(1);

                SeriesFilter job = new SeriesFilter(source, record);
                
                EpisodeSyncCallback task = new EpisodeSyncCallback(context, record, listener, source, latch);
                job.load(task);

                try {
                    // The result is ignored, so the listener is notified after a timeout as well
                    // as after the callback counts down.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                }
            }
        }

        // The listener may be null. When present, it is notified whether the series was refreshed,
        // skipped as recent, or had no source.
        if (listener != null) {
            listener.onSyncCompleted();
        }
    }

}
