package app.calrarex;

import android.net.Uri;

import java.util.ArrayList;

import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.contenturi.SeriesContract;
import se.elvinix.tvlibrary.core.data.SeriesSyncer;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

/**
 * Loads one page of series for SeriesFragment.VodLoadTask (the series twin of
 * CallbackDispatchTask kind 0): a page with nothing stored is synced first, then the stored series
 * replace the page's placeholders and the page's rows are refreshed on the main looper.
 */
public final class SeriesPageLoadTask implements Runnable {
    public final SeriesFragment.VodLoadTask adapter;
    public final Integer page;

    public SeriesPageLoadTask(SeriesFragment.VodLoadTask adapter, Integer page) {
        this.adapter = adapter;
        this.page = page;
    }

    @Override
    public final void run() {
        SeriesFragment.VodLoadTask task = adapter;
        SeriesCategory category = task.category;
        Uri uri = SeriesContract.buildSeriesFilterUri(task.sourceId != null ? new Integer[]{task.sourceId} : null, null, task.categoryId,
                Boolean.TRUE, task.filterCategoryId, page, page != null ? task.settings.getSeriesSorting() : null, null);
        if (task.repository.countEntries(uri) == 0 && category != null && category.sourceId != null) {
            // nothing stored for this page yet: sync it first, on this thread
            new SeriesSyncer(task.context, category.sourceId.intValue(), category.seriesCategoryId, page).run();
        }
        ArrayList<Series> series = task.repository.querySeries(uri);
        synchronized (task) {
            task.pages.put(page, series);
        }
        task.mainHandler.post(() -> task.notifyItemRangeChanged(0, task.size()));
    }
}
