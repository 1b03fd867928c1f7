/*
 * Lets a thread wait for a series sync: sync completion counts the latch down once, while
 * per-series updates are ignored.
 */
package se.elvinix.tvlibrary.core.data;

import java.util.concurrent.CountDownLatch;

import app.catalog.provider.Series;

public final class LatchListener implements SeriesSyncer.SeriesSyncListener {
    public final CountDownLatch latch;

    public LatchListener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onSeriesUpdated(Series s) {}

    @Override
    public final void onSyncCompleted() {
        this.latch.countDown();
    }
}
