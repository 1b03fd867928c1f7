/*
 * A Runnable whose work is chosen by kind. Kind 0 refreshes a ProgramsRow, kind 1 rebuilds the
 * paging skeleton of a series load task, and any other value does nothing. For kind 1 it clears
 * the task's pages and items, then finds the item count and page size, either from the category or
 * from a count query when the task is hidden or filtered. It fills the task's page map with
 * placeholder Series entries sized to that count, then posts follow-up runnables to the task's
 * handler.
 */
package app.epg.ui;

import android.content.Context;

import java.util.ArrayList;

import app.callbacks.VodRefreshRunnable;
import app.contenturi.SeriesContract;
import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import se.elvinix.tvlibrary.core.data.SeriesSyncer;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.quanotec.sparkle.epg.ProgramsRow;
import app.ui.DeferredAction2;

public final class UpdateTask implements Runnable {
    public final int kind;
    public final Object target;

    public UpdateTask(int i, Object obj) {
        kind = i;
        target = obj;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> ((ProgramsRow) target).refresh();
            case 1 -> {
                SeriesFragment.VodLoadTask task = (SeriesFragment.VodLoadTask) target;
                Context context = task.context;
                TvRepository repo = task.repo;
                SeriesCategory category = task.category;
                // Every page is filled with placeholder entries carrying this id.
                Long placeholderId = -1L;
                // pages is cleared and later filled under the task's monitor, while items is
                // cleared without it.
                synchronized(task) {
                    task.pages.clear();
                }

                task.items.clear();
                // Without a context or a category the task stays empty and no follow-up runnable
                // is posted.
                if (context != null && category != null) {
                    Integer totalResults;
                    Integer resultsPerPage;

                    // Category counts are used only when the task is not hidden and has no filter;
                    // otherwise both start null and the count query below decides.
                    if (!task.hidden && task.filter == null) {
                        totalResults = category.totalItems;
                        resultsPerPage = category.pageSize;
                    } else {
                        totalResults = null;
                        resultsPerPage = null;
                    }

                    fill:
                    {
                        // Also reached for a visible, unfiltered task whose category lacks either
                        // count.
                        if (totalResults == null || resultsPerPage == null) {
                            Integer sourceId = task.sourceId;
                            // Counts entries through a filter URI built from the task's source id
                            // (as a one-element array, or null), its sourceFilter and its filter.
                            int expected = repo.countEntries(SeriesContract.buildSeriesFilterUri(sourceId != null ? new Integer[]{sourceId} : null, null, task.sourceFilter, Boolean.TRUE, task.filter, null, null, null));
                            if (expected > 0) {
                                ArrayList<Series> page = new ArrayList<>();

                                synchronized(task) {
                                    // A positive count gives one page under the null key holding
                                    // that many placeholders, e.g. 7 matches give a single 7-entry
                                    // page. break fill then skips the sync, and the paging loop is
                                    // skipped because both counts stay null.
                                    task.pages.put(null, page);
                                    for(int i = 0; i < expected; ++i) {
                                        page.add(new Series(placeholderId, null, null, null, null, null, null,
                                                null, null, null,
                                                null, null, null, null,
                                                null, null, null, null, null, null, null));
                                    }
                                }
                                break fill;
                            }

                            // With no matching rows for a visible, unfiltered task, a SeriesSyncer
                            // runs synchronously on this thread, and the refreshed category's
                            // counts are used if it is found.
                            if (!task.hidden && task.filter == null) {
                                var syncer = new SeriesSyncer(context, Integer.valueOf(category.sourceId.intValue()), category.seriesCategoryId, Integer.valueOf(0));
                                syncer.run();
                                var refreshed = repo.getSeriesCategory(task.sourceFilter);
                                if (refreshed != null) {
                                    totalResults = refreshed.totalItems;
                                    resultsPerPage = refreshed.pageSize;
                                }
                            }
                        }
                    }

                    if (totalResults != null && resultsPerPage != null) {

                        // Splits the total into pages keyed 0, 1, 2 and so on; e.g. 45 items at 20
                        // per page give pages of 20, 20 and 5.
                        int remaining = totalResults;

                        while (remaining > 0) {
                            ArrayList<Series> page = new ArrayList<>();
                            synchronized (task) {
                                task.pages.put(task.pages.size(), page);

                                for(int i = 0; i < resultsPerPage.intValue(); ++i) {
                                    // Post-decrement: left is the count before this slot, so a
                                    // short last page stops at 0 and leaves remaining at -1.
                                    int left = remaining--;
                                    if (left <= 0) {
                                        break;
                                    }

                                    page.add(new Series(placeholderId, null, null, null, null, null, null,
                                            null, null, null,
                                            null, null, null, null,
                                            null, null, null, null, null, null, null));
                                }
                            }
                        }
                    }


                    // When getPendingCount() is 0, a kind 4 VodRefreshRunnable is posted first;
                    // the DeferredAction2 below is always posted after it to the same handler.
                    if (task.getPendingCount() == 0) {
                        var handler = task.handler;
                        var cleanup = new VodRefreshRunnable(4, task);
                        handler.post(cleanup);
                    }

                    var handler = task.handler;
                    Runnable deferred = new DeferredAction2(4, task);
                    handler.post(deferred);
                }
            }
            default -> { }
        }
    }
}
