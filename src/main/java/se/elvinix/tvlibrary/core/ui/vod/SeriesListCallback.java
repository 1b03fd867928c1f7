/*
 * Sync listener for one series in one loaded page of a VodLoadTask. When a newer version of the
 * series arrives, it swaps that object in the page and posts a refresh to the main thread.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import app.catalog.provider.Series;
import app.dependency.GuideSeriesUpdateRunnable;
import se.elvinix.tvlibrary.core.data.SeriesSyncer;

import java.util.List;

// Replaces an updated series in the loaded pages.
public final class SeriesListCallback implements SeriesSyncer.SeriesSyncListener {
    /**
     * Load task whose pages hold the series; it is also the lock for page edits.
     */
    public final SeriesFragment.VodLoadTask loadTask;
    /**
     * Page key as given when the listener was made; pageOf turns it into the current page index.
     */
    public final Integer pageKey;
    /**
     * The exact object to replace, matched by reference.
     */
    public final Series series;

    public SeriesListCallback(SeriesFragment.VodLoadTask loadTask, Integer pageKey, Series series) {
        this.loadTask = loadTask;
        this.pageKey = pageKey;
        this.series = series;
    }

    @Override
    public void onSyncCompleted() { }

    @Override
    public void onSeriesUpdated(Series next) {
        Integer actualIndex = loadTask.pageOf(pageKey);

        Integer replaceIndex = null;
        // Page edits happen under the load task's lock, so the page list is not changed at the
        // same moment by code that holds the same lock.
        synchronized (loadTask) {
            List<Series> list = loadTask.pages.get(actualIndex);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    // Matching is by reference, so an equal but different Series object in the
                    // page is not replaced.
                    if (item == series) {
                        list.set(i, next);
                        replaceIndex = i;
                        break;
                    }
                }
            }
        }

        // A refresh is posted to the main handler only when a replacement happened; if the page is
        // gone or no longer holds the series, nothing is posted.
        if (replaceIndex != null) {

            loadTask.mainHandler.post(
                    new GuideSeriesUpdateRunnable(this, 3, pageKey));
        }
    }
}
