/*
 * Runs one of three deferred jobs chosen by kind, casting payload to the type that job needs. Kind
 * 0 calls setClockVisibility(0) on a browse fragment. Kind 1 rebuilds the paging table of an
 * asynchronous movie adapter from its category, fills the pages with placeholder records, and then
 * notifies the adapter's listener through the UI handler. Any other kind hands a retrying callback
 * to its validator to fetch again. The creator must pair kind and payload correctly, since a
 * mismatch fails with a ClassCastException when run.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;

import app.epg2.RetryingResultCallback;
import app.catalog.provider.MovieCategory;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.TvRepository;
import app.contenturi.MovieContract;
import se.elvinix.tvlibrary.core.data.MovieSyncTask;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

public final class ActionRunnable2 implements Runnable {
    /**
     * Selects the branch in run; 0 and 1 are named cases and every other value falls to the retry
     * branch.
     */
    public final int kind;
    public final Object payload;

    public ActionRunnable2(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                BrowseFragment fragment = (BrowseFragment) payload;
                int id = BrowseFragment.recordActionId;
                fragment.setClockVisibility(0);
                return;
            case 1:
                MovieBrowseFragment.AsyncMovieAdapter adapter = (MovieBrowseFragment.AsyncMovieAdapter) payload;
                Context context = adapter.context;
                TvRepository repo = adapter.repository;
                MovieCategory category = adapter.category;
                // Negative id given to every placeholder record built below; DisplayRunnable
                // submits no load for a movie whose row id is below zero.
                Long placeholderId = -1L;
                // Pages are cleared under the adapter's lock because every page insertion below
                // also holds that lock; pendingTasks is cleared outside it.
                synchronized (adapter) {
                    adapter.loadedPages.clear();
                }
                adapter.pendingTasks.clear();
                // Without a context or a category nothing is rebuilt and neither listener callback
                // is posted, so the adapter is left with no pages.
                if (context != null && category != null) {
                    Integer totalItems = null;
                    Integer pageSize = null;
                    boolean needsCount = true;
                    // Cached totals are used only for an unblocked adapter with no filter
                    // category, since a filter changes which movies match.
                    if (!adapter.isBlocked && adapter.filterCategoryId == null) {
                        totalItems = category.totalItems;
                        pageSize = category.pageSize;
                        if (totalItems != null && pageSize != null) {
                            needsCount = false;
                        }
                    }
                    // Counting path for when the cached totals are unusable: the provider is
                    // queried with the source, category and filter. Example: 37 matching rows give
                    // one page of 37 placeholders under the null key.
                    if (needsCount) {
                        Integer sourceId = adapter.sourceId;
                        // The source id is wrapped as a one-element array, or passed as null when
                        // unset.
                        Integer[] sourceArr = sourceId != null ? new Integer[]{sourceId} : null;
                        int itemCount = repo.countMovies(MovieContract.buildMovieFilterUri(sourceArr, null, adapter.categoryId, Boolean.TRUE, adapter.filterCategoryId, null, null, null));
                        if (itemCount > 0) {
                            ArrayList page = new ArrayList();
                            synchronized (adapter) {
                                // The counted items go into a single page without a page index
                                adapter.loadedPages.put(null, page);
                                for (int i = itemCount; i > 0; i--) {
                                    page.add(new MovieRecord(placeholderId, null, null, null, null, null, null, null, null, null,
                                            null, null, null, null, null, null, null, null, null, null,
                                            null, null, null, null));
                                }
                            }
                        } else if (!adapter.isBlocked && adapter.filterCategoryId == null) {
                            new MovieSyncTask(context, category.sourceId.intValue(), category.movieCategoryId, 0).run();
                            MovieCategory refreshed = repo.getChannelCategory(adapter.categoryId);
                            if (refreshed != null) {
                                totalItems = refreshed.totalItems;
                                pageSize = refreshed.pageSize;
                            }
                        }
                    }
                    // Reached with usable values only from the cache or the refreshed category,
                    // because the counting path leaves at least one of the two null.
                    if (totalItems != null && pageSize != null) {
                        // Splits totalItems into pages of pageSize placeholders, each keyed by the
                        // map size at the time it is added. Example: 25 items with page size 10
                        // give pages 0, 1 and 2 holding 10, 10 and 5.
                        int remaining = totalItems.intValue();
                        while (remaining > 0) {
                            ArrayList page2 = new ArrayList();
                            synchronized (adapter) {
                                int pageIndex = adapter.loadedPages.size();
                                adapter.loadedPages.put(pageIndex, page2);
                                int pageCount = pageSize.intValue();
                                for (int i = 0; i < pageCount; i++) {
                                    if (remaining <= 0) {
                                        break;
                                    }
                                    page2.add(new MovieRecord(placeholderId, null, null, null, null, null, null, null, null, null,
                                            null, null, null, null, null, null, null, null, null, null,
                                            null, null, null, null));
                                    remaining--;
                                }
                            }
                        }
                    }
                    // An empty adapter gets onAdapterReset posted before onAdapterReady; the
                    // handler runs both in posting order.
                    if (adapter.countMovies() == 0) {
                        adapter.uiHandler.post(adapter.listener::onAdapterReset);
                    }
                    adapter.uiHandler.post(() -> adapter.listener.onAdapterReady(adapter));
                }
                return;
            default:
                // The callback is passed to its own validator so the new fetch reports back to the
                // same callback.
                RetryingResultCallback callback = (RetryingResultCallback) payload;
                callback.validator.fetch(callback);
                return;
        }
    }
}
