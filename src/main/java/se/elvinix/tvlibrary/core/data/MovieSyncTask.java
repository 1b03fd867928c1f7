/*
 * Synchronizes each configured source's movie catalogue into the content provider in three stages:
 * movie categories, then movies, then the links between movies and categories. run() picks the
 * path from the constructor arguments: a full sync, categories only, a search query, or one
 * category page. Every path that has a context ends by passing the per-source results to onIdle.
 * Categories and movies are compared against the stored rows, so new rows are bulk inserted,
 * changed rows are updated and leftovers are deleted. sourceResults is shared state: a source
 * marked FALSE in the category stage is skipped by the movie stage, and movieCounts keeps running
 * per-source totals for the optional throttledListener.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import app.catalog.provider.MovieCategory;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.PlaybackState2;
import app.catalog.provider.TvRepository;

import app.contenturi.MovieCategoryContract;
import app.contenturi.MovieContract;
import app.contenturi.MovieToCategoryContract;

import app.epg2.EpgSource;

import app.iptv.model.Movie;
import app.iptv.model.MovieCategoryStore;
import app.iptv.model.MovieSlice;

import app.settings.TvSettings;

import app.settings2.Availability;
import app.settings2.DeviceUtils;

import app.sourcefactory.ChannelKind;

import logging.LogHelper;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tasks.EpgQueryCallable;
import tasks.MovieProgressThrottle;

public class MovieSyncTask implements Runnable {
    /**
     * Wraps an EpgSource so its category list can be fetched through execute(). call() returns
     * getSchedules(), which syncMovieCategories casts to a collection of categories.
     */
    public static final class DeferredLoad extends EpgSource.RetryTask {
        public final EpgSource source;

        @Override
        public final Object call() throws IOException {
            return source.getSchedules();
        }

        public DeferredLoad(EpgSource epgSource) {
            super();
            this.source = epgSource;
        }
    }

    /**
     * Batch limits handed to ContentHelper. Inserts go out in chunks of up to 1000 rows and
     * provider operations in chunks of up to 100. The category pair below uses the same sizes.
     */
    public static final ContentHelper.BatchSize MOVIE_INSERT_LIMIT;
    public static final ContentHelper.BatchSize MOVIE_UPDATE_LIMIT;
    // Queue is used LIFO: the newest submitted task runs first
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>() {
        // Every insertion method is sent to the head of the deque, including offer(), which
        // ThreadPoolExecutor.execute uses. With a single worker, a task submitted later is taken
        // before earlier tasks that are still waiting.
        @Override
        public final boolean add(Runnable runnable) {
            return super.offerFirst(runnable);
        }

        @Override
        public final boolean offer(Runnable runnable) {
            return super.offerFirst(runnable);
        }

        @Override
        public final void put(Runnable runnable) throws InterruptedException {
            super.putFirst(runnable);
        }

        @Override
        public final boolean offer(Runnable runnable, long timeout, TimeUnit unit) throws InterruptedException {
            return super.offerFirst(runnable, timeout, unit);
        }
    });

    public final Context context;
    /**
     * When true, run() clears the stored last-sync time before anything else, so isRecentlySynced
     * reports false and every selected source is fetched again.
     */
    public final boolean forceRefresh;
    public final Integer sourceId;
    public final Integer page;
    /**
     * Cancellation flag polled by isCancelled() between sources, categories and movies. Null means
     * the task cannot be cancelled.
     */
    public final Availability cancelSignal;

    public PowerManager powerManager;
    /**
     * Optional progress sink. When it is null every counting branch is skipped, so movieCounts
     * only grows while a listener is set.
     */
    public MovieProgressThrottle throttledListener;

    public final String categoryName;
    public final LogHelper batcher;
    /**
     * Captured once at construction, so every recency check in one run compares against the same
     * instant.
     */
    public final long syncStartMillis;

    public TvSettings settings;

    /**
     * 1 comes from the cancellable constructor and 3 from the category-page constructor; 2 makes
     * run() sync categories only. Type 1 also bypasses the interactive-screen check, makes
     * syncMovieCategories pass over recently synced sources, and makes syncMovies rewrite category
     * totals on every fetch.
     */
    public final int syncType;
    public final String query;

    /**
     * Running movie total per source id, reported to throttledListener. get(id, -1) is used to
     * test whether an entry exists yet.
     */
    public final SparseIntArray movieCounts;
    public ContentResolver resolver;

    /**
     * Per-source outcome: TRUE after a successful write, FALSE after any exception. The null key
     * stands for the source-independent categories, which HashMap accepts.
     */
    public final HashMap<Integer, Boolean> sourceResults;
    public static final ContentHelper.BatchSize CATEGORY_INSERT_LIMIT;
    public static final ContentHelper.BatchSize CATEGORY_UPDATE_LIMIT;

    static {
        MOVIE_INSERT_LIMIT = new ContentHelper.BatchSize(1000);
        MOVIE_UPDATE_LIMIT = new ContentHelper.BatchSize(100);
        CATEGORY_INSERT_LIMIT = new ContentHelper.BatchSize(1000);
        CATEGORY_UPDATE_LIMIT = new ContentHelper.BatchSize(100);
    }

    public MovieSyncTask(Context context, Integer sourceId, String searchQuery, Integer pageNumber) {
        // Category-page constructor. The search string lands in categoryName and query stays null;
        // together with a non-null page this sends run() down the single-category branch.
        this(context, 3, false, sourceId, null, searchQuery, pageNumber, (Availability)null);
    }

    public MovieSyncTask(Context context, boolean forceRefresh, Availability cancelled) {
        // Full-sync constructor: syncType 1 and no source, so run() walks every configured source.
        this(context, 1, forceRefresh, (Integer)null, (String)null, (String)null, (Integer)null, cancelled);
    }

    public MovieSyncTask(Context context, int syncType, boolean forceRefresh, Integer sourceId, String query, String categoryName, Integer page, Availability cancelSignal) {
        this.sourceResults = new HashMap<Integer, Boolean>();
        this.movieCounts = new SparseIntArray();
        this.syncStartMillis = System.currentTimeMillis();
        this.context = context;
        this.syncType = syncType;
        this.forceRefresh = forceRefresh;
        this.sourceId = sourceId;
        this.query = query;
        this.categoryName = categoryName;
        this.page = page;
        this.cancelSignal = cancelSignal;
        this.batcher = new LogHelper(6);
        // Without a context the service fields stay null. run() returns at once in that case, so
        // none of them is dereferenced.
        if (context != null) {
            this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.settings = new TvSettings(context);
            this.resolver = context.getContentResolver();
        }
    }

    public interface Callback {
    }

    /**
     * Called at the end of run() with sourceResults. It does nothing here and can be overridden,
     * since it is neither final nor private.
     */
    public void onIdle(HashMap hashMap) {
    }

    /**
     * Bulk inserts the pending movie rows in chunks of MOVIE_INSERT_LIMIT, then empties the list
     * so the caller can keep filling it. With updateThrottle set and a listener present, the
     * inserted-row count returned by ContentHelper is added to the total for key i, starting from
     * 0. Example: 1000 and then 250 inserted rows report 1000 and then 1250. An exception from the
     * insert propagates and leaves the list uncleared.
     */
    public final void flushInserts(int i, ArrayList<ContentValues> arrayList, boolean updateThrottle) throws Exception {
        int updatedRows = ContentHelper.bulkInsertBatched(MovieContract.movieUri, arrayList, MOVIE_INSERT_LIMIT, resolver, batcher);
        if (updateThrottle && throttledListener != null) {
            if (movieCounts.get(i, -1) == -1) {
                movieCounts.put(i, 0);
            }
            movieCounts.put(i, movieCounts.get(i) + updatedRows);
            throttledListener.onMoviesSynced(i, movieCounts.get(i));
        }
        arrayList.clear();
    }

    /**
     * Applies the pending operations in chunks of MOVIE_UPDATE_LIMIT and then clears the list.
     * Progress counts only non-delete operations, because ContentProviderOperation.isDelete()
     * exists only from Android N; on older versions every operation counts. Example on N or later:
     * 3 updates plus 2 deletes add 3 to the total for n. The count is taken from the submitted
     * operations, not from affected rows.
     */
    public final void flushUpdates(int n, ArrayList<ContentProviderOperation> arrayList, boolean updateThrottle) throws Exception {
        int updatedRows = 0;
        for (final ContentProviderOperation operation : arrayList) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !operation.isDelete()) {
                ++updatedRows;
            }
        }
        ContentHelper.applyBatchOperations("se.quanotec.sparkle.extended", arrayList, MOVIE_UPDATE_LIMIT, this.resolver, this.batcher);
        if (updateThrottle && this.throttledListener != null) {
            if (this.movieCounts.get(n, -1) == -1) {
                this.movieCounts.put(n, 0);
            }
            this.movieCounts.put(n, this.movieCounts.get(n) + updatedRows);
            this.throttledListener.onMoviesSynced(n, this.movieCounts.get(n));
        }
        arrayList.clear();
    }

    public final boolean isCancelled() {
        return this.cancelSignal != null && this.cancelSignal.isAvailable();
    }

    /**
     * Decides from the single movies_last_sync preference whether a fetch can be skipped. A
     * configured interval of 0 falls back to one day (86400000 ms). A negative interval, or a
     * missing timestamp (0), always means not recent. Example: a last sync 2 hours before
     * syncStartMillis with the one-day default gives 7200000 < 86400000, so the result is true.
     */
    public boolean isRecentlySynced(Integer sourceId) {
        long synchronizationInterval = this.settings.getSynchronizationInterval(86400000L);
        if (synchronizationInterval == 0L) {
            synchronizationInterval = 86400000L;
        }
        long moviesLastSync = this.settings.preferences.getLong("movies_last_sync", 0L);
        return moviesLastSync != 0L && synchronizationInterval > 0L && this.syncStartMillis - moviesLastSync < synchronizationInterval;
    }

    /**
     * Brings the stored movie categories in line with each source's remote list plus any custom
     * categories, first for the null key and then for every configured source id. Matched rows are
     * removed from dbCategories as they are handled, so whatever remains at the end is a deletion
     * candidate. Sources that are skipped or fail are collected in integers, which shields their
     * stored rows from that cleanup.
     */
    public final void syncMovieCategories() {
        boolean isCustom;

        TvRepository repository = new TvRepository(this.context);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentValues> newValues = new ArrayList<ContentValues>();
        ArrayList<Integer> integers = new ArrayList<Integer>();
        ArrayList<MovieCategory> dbCategories = repository.getAllChannelCategories();
        ArrayList<Integer> allSourceIds = new ArrayList<Integer>();
        // The null entry handles the source-independent custom categories. It never reaches the
        // remote fetch, because the selection checks run only for non-null ids.
        allSourceIds.add(null);
        allSourceIds.addAll(this.settings.getSourceIds(true));

        for (Integer movieCategory2 : allSourceIds) {
            if (isCancelled()) {
                break;
            }
            try {
                ArrayList<app.iptv.model.MovieCategory> values = new ArrayList<app.iptv.model.MovieCategory>();
                MovieCategoryStore movieStore = this.settings.getMovieCategoryCustom(movieCategory2);
                if (movieStore != null) {
                    values.addAll(movieStore.getMovieCategories().values());
                }
                List<String> movieCategoryIds = null;
                if (movieCategory2 != null) {
                    if (DeviceUtils.isSelectedChannel(this.context, movieCategory2)) {
                        // Recently synced sources (type 1 only) and unselected sources keep their
                        // stored categories: they go into integers and are not fetched.
                        if (this.syncType == 1 && isRecentlySynced(movieCategory2)) {
                            integers.add(movieCategory2);
                            continue;
                        } else if (Boolean.FALSE.equals(this.sourceResults.get(movieCategory2))) {
                            throw new Exception("Source already failed - skip movie categories");
                        } else {
                            // movieCategoryIds is the user's selection for this source. The remote
                            // categories are appended after the custom ones.
                            movieCategoryIds = this.settings.getMovieCategories(movieCategory2);
                            EpgSource movieSource = ChannelKind.createRecord(this.context, this.settings, null, movieCategory2);
                            if (movieSource != null) {
                                values.addAll((Collection) new DeferredLoad(movieSource).execute());
                            }
                        }
                    } else {
                        integers.add(movieCategory2);
                        continue;
                    }
                }

                // Defaults can override name, browsable, sort order and rating. The category's own
                // index is always kept.
                MovieCategoryStore movieCategoryDefault = this.settings.getMovieCategoryDefault(movieCategory2);
                HashMap<String, MovieCategory> categoryById = new HashMap<String, MovieCategory>();
                for (Object dbCategory : dbCategories) {
                    MovieCategory movieCategory = (MovieCategory) dbCategory;
                    // Only stored rows of the current source go into the lookup map. The Integer
                    // id is widened to Long to match MovieCategory.sourceId, and null matches the
                    // source-independent rows.
                    if (Objects.equals(movieCategory.sourceId, movieCategory2 != null ? Long.valueOf(movieCategory2.intValue()) : null)) {
                        categoryById.put(movieCategory.movieCategoryId, movieCategory);
                    }
                }
                for (app.iptv.model.MovieCategory category : values) {
                    if (isCancelled()) {
                        break;
                    }
                    // A category is synced when it is custom, or selected (no or empty selection selects all)
                    isCustom = (movieStore != null && movieStore.getMovieCategories().containsKey(category.getMovieCategoryId()));
                    if (!isCustom) {
                        // Example: with a selection [a, b], a remote category c passes only if it
                        // is custom. A null or empty selection lets c pass.
                        if (movieCategoryIds == null || movieCategoryIds.isEmpty()) {
                            isCustom = true;
                        } else {
                            isCustom = movieCategoryIds.contains(category.getMovieCategoryId());
                        }
                    }
                    if ((isCustom)) {
                        // The -1 row id never reaches an insert, and updates address the stored
                        // row through its own URI instead.
                        Long rowId = -1L;
                        Long categorySourceId = movieCategory2 != null ? Long.valueOf(movieCategory2.intValue()) : null;

                        // set default name
                        String name = category.getName();
                        Integer index = category.getIndex();

                        Integer sortOrder = null;
                        Boolean browsable = null;
                        String rating = null;

                        if (movieCategoryDefault != null) {
                            app.iptv.model.MovieCategory defaultCategory = movieCategoryDefault.getMovieCategory(category.getMovieCategoryId());

                            // override name and default values if found in default category list.
                            if (defaultCategory != null) {
                                if (defaultCategory.getName() != null) name = defaultCategory.getName();
                                if (defaultCategory.getBrowsable() != null) browsable = defaultCategory.getBrowsable();
                                if (defaultCategory.getSortOrder() != null) sortOrder = defaultCategory.getSortOrder();
                                if (defaultCategory.getContentRating() != null) rating = defaultCategory.getContentRating();
                            }
                        }
                        // look up the existing database category
                        MovieCategory existingCategory = categoryById.get(category.getMovieCategoryId());
                        if (existingCategory == null) {
                            ContentValues newCategoryValues = new ContentValues();
                            if (-1L != -1L) newCategoryValues.put("_id", rowId);
                            newCategoryValues.put("movie_category_id", category.getMovieCategoryId());
                            newCategoryValues.put("source_id", categorySourceId);
                            newCategoryValues.put("browsable", browsable);
                            newCategoryValues.put("title", name);
                            newCategoryValues.put("sort_index", index);
                            newCategoryValues.put("sort_order", sortOrder);
                            newCategoryValues.put("content_rating", rating);
                            newCategoryValues.put("total_items", (Integer)null);
                            newCategoryValues.put("page_size", (Integer)null);
                            newValues.add(newCategoryValues);
                        } else {
                            // total_items and page_size are carried over from the stored row, so a
                            // category refresh keeps the paging totals written by syncMovies. New
                            // rows start with both null.
                            Integer totalItems = existingCategory.totalItems;
                            Integer pageSize = existingCategory.pageSize;
                            MovieCategory newCategory = new MovieCategory(rowId, category.getMovieCategoryId(), categorySourceId, browsable, name, index, sortOrder, rating, totalItems, pageSize);

                            // An update is queued only when the rebuilt category differs from the
                            // stored one according to MovieCategory.equals.
                            if (!newCategory.equals(existingCategory)) {
                                Uri uri = ContentUris.withAppendedId(MovieCategoryContract.movieCategoryUri, existingCategory.rowId);
                                ContentProviderOperation.Builder resolver2 = ContentProviderOperation.newUpdate(uri);
                                operations.add(resolver2.withValues(MovieCategory.toContentValues(newCategory)).build());
                            }
                            // Removing the matched row keeps it out of the cleanup after the loop.
                            dbCategories.remove(existingCategory);
                        }
                    }
                }

                // bulk insert and update categories
                ContentHelper.bulkInsertBatched(MovieCategoryContract.movieCategoryUri, newValues, CATEGORY_INSERT_LIMIT, resolver, batcher);
                // The lists are written and cleared once per source. Even when cancellation breaks
                // the inner loop, the categories collected so far are written before the source is
                // marked TRUE.
                newValues.clear();
                ContentHelper.applyBatchOperations("se.quanotec.sparkle.extended", operations, CATEGORY_UPDATE_LIMIT, resolver, batcher);
                operations.clear();
                this.sourceResults.put(movieCategory2, Boolean.TRUE);
            } catch (Exception e) {
                Exception e1 = e;
                String format = "Error while synchronizing movie categories for source " + movieCategory2;
                Log.w("se.elvinix.tvlibrary.core.data.e", format, e1);
                this.sourceResults.put(movieCategory2, Boolean.FALSE);
                integers.add(movieCategory2);
            }
        }

        // delete unused categories
        try {
            // sourceIds records sources already wiped with a single source_id delete, so each
            // source is bulk-deleted at most once. A leftover row from a source that was neither
            // skipped nor configured triggers that whole-source delete.
            ArrayList<Integer> sourceIds = new ArrayList<Integer>();
            List<Integer> allowedSourceIds = this.settings.getSourceIds(true);
            for (MovieCategory movieCategory3 : dbCategories) {
                if (isCancelled()) {
                    break;
                }
                Long sourceId = movieCategory3.sourceId;
                if (sourceId != null) {
                    if (integers.contains(sourceId.intValue()) || sourceIds.contains(sourceId.intValue())) {
                        continue;
                    } else if (allowedSourceIds.contains(movieCategory3.sourceId.intValue())) {
                        continue;
                    }
                    this.resolver.delete(MovieCategoryContract.movieCategoryUri, "source_id=" + sourceId.toString(), null);
                    sourceIds.add(sourceId.intValue());
                }
            }
            // Second pass: each remaining row is deleted by its own id unless its source is in
            // integers or was already wiped. Rows with a null source_id are always deleted here.
            // Cancellation ends the method at once.
            for (MovieCategory dbCategory3 : dbCategories) {
                if (!isCancelled()) {
                    Long sourceId = dbCategory3.sourceId;
                    if (!(sourceId != null && (integers.contains(sourceId.intValue()) || sourceIds.contains(dbCategory3.sourceId.intValue())))) {
                        this.resolver.delete(ContentUris.withAppendedId(MovieCategoryContract.movieCategoryUri, dbCategory3.rowId), null, null);
                    }
                } else {
                    return;
                }
            }
        } catch (Exception e2) {
            Exception exception = e2;
            Log.e("se.elvinix.tvlibrary.core.data.e", "Error while cleaning up movie categories", exception);
        }
    }

    /**
     * Looks the category up by source and the given name, and loads the stored movies linked to
     * that category's row, keyed by row id. These go to syncMovies with categoryName as the
     * searchQuery argument. An unknown category returns without fetching and leaves sourceResults
     * untouched.
     */
    public final void syncCategory(int sourceId, Integer page, String categoryName) {
        TvRepository repository = new TvRepository(this.context);
        MovieCategory dbCategory = repository.findChannelCategory(sourceId, categoryName);
        if (dbCategory == null) {
            return;
        }
        HashMap<Long, MovieRecord> dbMovies = new HashMap<>();
        for (MovieRecord movie : (ArrayList<MovieRecord>) repository.queryMovies(MovieContract.buildMovieFilterUri(null, null, dbCategory.rowId, null, null, null, null, null))) {
            dbMovies.put(movie.rowId, movie);
        }
        syncMovies(sourceId, page, null, categoryName, dbMovies);
    }

    /**
     * Fetches one source's movies (all of them, a query result, or one category page) and compares
     * them with existingMovies, a map from row id to stored record. Matched entries are removed
     * from existingMovies, so after a true return the caller can treat what remains as stale.
     * Returns false when the source is not selected, or on any exception, which is also recorded
     * as FALSE. Returns true without touching sourceResults when no EpgSource can be built.
     */
    public final boolean syncMovies(int sourceId, Integer page, String query, String searchQuery, HashMap existingMovies) {
        HashMap<Integer, Boolean> result = this.sourceResults;
        if (!DeviceUtils.isSelectedChannel(this.context, sourceId)) return false;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentValues> newValues = new ArrayList<ContentValues>();
        // fullSync holds only when no query, category or page narrows the fetch. Only then do the
        // flush methods and the unchanged-movie branch report per-movie progress.
        boolean fullSync = query == null && searchQuery == null && page == null;

        // Stored movies of other sources are dropped, and the rest are keyed by movie id for
        // matching.
        HashMap<String, MovieRecord> dbMovies = new HashMap<String, MovieRecord>();
        for (Object m : existingMovies.values()) {
            MovieRecord movie = (MovieRecord) m;
            if (movie.sourceId.longValue() == sourceId) {
                dbMovies.put(movie.movieId, movie);
            }
        }

            try {
                EpgSource source = ChannelKind.createRecord(this.context, this.settings, null, sourceId);
                if (source == null) {
                    return true;
                }

                int providerId = source.providerId;

                MovieSlice queryResult = (MovieSlice) new EpgQueryCallable(this, query == null ? 3 : 0, query, source, searchQuery, page).execute();
                // The slice's end is stored as the category's page_size and its start as
                // total_items.
                int resultPageSize = queryResult.end;
                int totalResults = queryResult.start;
                if (searchQuery != null && page != null) {
                    MovieCategory movieCategory = (new TvRepository(this.context)).findChannelCategory(sourceId, searchQuery);
                    // Category totals are rewritten on every type-1 run. Otherwise they are
                    // written once, when neither total is stored yet and both fetched values are
                    // positive. Example: a category with both totals null and a slice with start
                    // 240 and end 20 gets total_items 240 and page_size 20.
                    if (movieCategory != null && (this.syncType == 1 || (movieCategory.totalItems == null && totalResults > 0 && movieCategory.pageSize == null && resultPageSize > 0))) {
                        Integer totalItems = totalResults;
                        Integer pageSize = resultPageSize;
                        ContentValues categoryValues = new ContentValues();
                        categoryValues.put("total_items", totalItems);
                        categoryValues.put("page_size", pageSize);
                        this.resolver.update(ContentUris.withAppendedId(MovieCategoryContract.movieCategoryUri, movieCategory.rowId), categoryValues, null, null);
                        // In this paging path, progress is the category's total result count,
                        // summed across categories under providerId.
                        if (throttledListener != null) {
                            if (movieCounts.get(providerId, -1) == -1) {
                                movieCounts.put(providerId, totalResults);
                            } else {
                                movieCounts.put(providerId, movieCounts.get(providerId) + totalResults);
                            }
                            throttledListener.onMoviesSynced(providerId, movieCounts.get(providerId));
                        }
                    }
                }
                // One timestamp serves the whole batch as the added date for movies that arrive
                // without one.
                long timestamp = System.currentTimeMillis();
                Iterator i = queryResult.items.iterator();
                while (i.hasNext()) {
                    Movie iMovie = (Movie) i.next();
                    if (isCancelled()) {
                        break;
                    }
                    long rowId = -1;
                    String movieId = iMovie.getMovieId();
                    String[] categories = iMovie.getCategories();
                    // Rows are stored under the source's providerId, while flushes and
                    // sourceResults use the sourceId argument.
                    long sourceId2 = providerId;
                    String title = iMovie.getTitle();
                    String description = iMovie.getDescription();
                    String[] genres = iMovie.getGenres();
                    Integer runtime = iMovie.getRuntime();
                    String country = iMovie.getCountry();
                    String year = iMovie.getReleaseYear();
                    String background = iMovie.getBackgroundImage();
                    String image = iMovie.getImage();
                    String[] director = iMovie.getDirectors();
                    String[] actor = iMovie.getActors();
                    String rating = iMovie.getReviewRating();
                    String trailer = null;
                    String url = iMovie.getUrl();
                    Long added = iMovie.getAdded();
                    String[] flags = iMovie.getFlags();
                    Integer tmdbId = iMovie.getTmdbId();
                    Boolean watched = null;
                    Long playbackPosition = null;
                    // Provider details enrich the movie. Categories are merged as a set union,
                    // which does not keep order, and runtime, watched state and playback position
                    // replace the listing values when present.
                    Movie providerMovie = source.getProgramDetails().getMovie(iMovie.getMovieId());
                    if (providerMovie != null) {
                        if (providerMovie.getCategories() != null) {
                            HashSet<String> movieCategories = new HashSet<String>();
                            if (iMovie.getCategories() != null) {
                                Collections.addAll(movieCategories, iMovie.getCategories());
                            }
                            Collections.addAll(movieCategories, providerMovie.getCategories());
                            categories = movieCategories.toArray(new String[0]);
                        }
                        if (providerMovie.getRuntime() != null) {
                            runtime = providerMovie.getRuntime();
                        }
                        if (providerMovie.getWatched() != null) {
                            watched = providerMovie.getWatched();
                        }
                        if (providerMovie.getPlaybackPosition() != null) {
                            playbackPosition = providerMovie.getPlaybackPosition();
                        }
                    }
                    Integer published = null;
                    MovieRecord existingMovie = dbMovies.get(iMovie.getMovieId());
                    if (existingMovie == null) {
                        if (iMovie.getAdded() == null) {
                            added = timestamp;
                        }

                        // New movies get no trailer and no lastUpdated, and take their watched
                        // state and position from the provider details.
                        MovieRecord newMovie = new MovieRecord(rowId, movieId, categories, published, sourceId2, title, description, genres, runtime, country, year, background, image, director, actor, rating, null, url, flags, tmdbId, added, watched, playbackPosition, null);
                        ContentValues newValuesMap = MovieRecord.toContentValues(newMovie);
                        newValues.add(newValuesMap);
                    } else {
                        // For a stored movie, each listed field the fetch leaves null falls back
                        // to the stored value. Title, image, rating, url, categories and
                        // providerId always come from the fetch.
                        Long rowId2 = existingMovie.rowId;
                        if (iMovie.getDescription() == null) {
                            description = existingMovie.description;
                        }
                        // Genres and flags are copied by joining with commas and splitting again,
                        // so an element that itself contains a comma comes back as several
                        // elements.
                        if (iMovie.getGenres() == null) {
                            String genreValue = existingMovie.genres == null ? null : TextUtils.join(",", existingMovie.genres);
                            genres = genreValue == null ? null : genreValue.split(",");
                        }
                        // Runtimes are compared as milliseconds: a fetched value of at most five
                        // minutes (300000) is not used. Example: 120000 keeps the stored runtime,
                        // while 5400000 replaces it.
                        if (iMovie.getRuntime() == null || iMovie.getRuntime() <= TimeUnit.MINUTES.toMillis(5)) {
                            runtime = existingMovie.runtime;
                        }
                        if (iMovie.getCountry() == null) {
                            country = existingMovie.country;
                        }
                        if (iMovie.getReleaseYear() == null) {
                            year = existingMovie.releaseYear;
                        }
                        if (iMovie.getBackgroundImage() == null) {
                            background = existingMovie.backgroundImage;
                        }
                        if (iMovie.getDirectors() == null) {
                            director = existingMovie.directors;
                        }
                        if (iMovie.getActors() == null) {
                            actor = existingMovie.actors;
                        }
                        if (iMovie.getTrailer() == null) {
                            trailer = existingMovie.trailer;
                        }
                        if (iMovie.getAdded() == null) {
                            added = existingMovie.added != null ? existingMovie.added.longValue() : timestamp;
                        }
                        if (iMovie.getFlags() == null) {
                            String flagValue = existingMovie.flags == null ? null : TextUtils.join(",", existingMovie.flags);
                            flags = flagValue != null ? flagValue.split(",") : null;
                        }
                        if (iMovie.getTmdbId() == null) {
                            tmdbId = existingMovie.tmdbId;
                        }
                        // For existing movies, watched state, playback position and lastUpdated
                        // always come from the stored row, so the provider values read above do
                        // not overwrite them.
                        Boolean watched3 = existingMovie.watched;
                        Long playbackPosition3 = existingMovie.playbackPosition;
                        Long lastUpdated3 = existingMovie.lastUpdated;

                        MovieRecord newMovie2 = new MovieRecord(rowId, movieId, categories, published, sourceId2, title, description, genres, runtime, country, year, background, image, director, actor, rating, trailer, url, flags, tmdbId, added, watched3, playbackPosition3, lastUpdated3);
                            // During a full sync, unchanged movies are counted one by one, because
                            // they produce no insert or update for a flush to count.
                            if (!newMovie2.equals(existingMovie)) {
                                ContentProviderOperation.Builder operationMap2 = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(MovieContract.movieUri, rowId2));
                                operations.add(operationMap2.withValues(MovieRecord.toContentValues(newMovie2)).build());
                            } else if (fullSync && throttledListener != null) {
                                if (movieCounts.get(providerId, -1) == -1) {
                                    movieCounts.put(providerId, 1);
                                } else {
                                    movieCounts.put(providerId, movieCounts.get(providerId) + 1);
                                }
                                throttledListener.onMoviesSynced(providerId, movieCounts.get(providerId));
                            }
                            // Removing by row id marks the movie as seen for the caller's
                            // stale-movie cleanup.
                            existingMovies.remove(rowId2);
                    }
                    // Flushing at 1000 pending entries bounds memory. The final flushes after the
                    // loop write the remainder, also after a cancellation break.
                    if (newValues.size() >= 1000) {
                        flushInserts(sourceId, newValues, fullSync);
                    }
                    if (operations.size() >= 1000) {
                        flushUpdates(sourceId, operations, fullSync);
                    }
                }
                flushInserts(sourceId, newValues, fullSync);
                flushUpdates(sourceId, operations, fullSync);
                result.put(sourceId, Boolean.TRUE);
                return true;
            } catch (Exception ex) {
                result.put(sourceId, Boolean.FALSE);
                return false;
            }
    }

    /**
     * Reconciles movie-to-category link rows. links holds each movie's row id, source and category
     * ids; oldLinks holds the stored links. Wanted links that are missing are inserted, stored
     * links that are still wanted are kept, and every other stored link is deleted. page and
     * pageSize narrow the work to one category page; with both null the whole table is reconciled.
     */
    public final void syncCategoryLinks(List<MovieCategory> channelCategories, ArrayList<PlaybackState2> oldLinks, ArrayList<MovieRecord.CategoryLink> links, Integer page, Integer pageSize) {
        ArrayList<ContentProviderOperation> linksRemove = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentValues> linksInserted = new ArrayList<ContentValues>();
        // Categories are indexed by source id and then by movie category id. The null source key
        // holds the source-independent categories, which serve as a fallback.
        HashMap<Long, HashMap<String, MovieCategory>> idCategories = new HashMap<Long, HashMap<String, MovieCategory>>();
        Iterator i = channelCategories.iterator();
        while (i.hasNext()) {
            MovieCategory category = (MovieCategory) i.next();
            HashMap<String, MovieCategory> categories = idCategories.get(category.sourceId);
            if (categories == null) {
                categories = new HashMap<String, MovieCategory>();
                idCategories.put(category.sourceId, categories);
            }
            categories.put(category.movieCategoryId, category);
        }
        // Stored links are grouped by category row id (the PlaybackState2 rowId) into lists of
        // movie row ids. Entries still in these lists at the end are deleted.
        HashMap<Long, List<Long>> oldCategoryLinks = new HashMap<Long, List<Long>>();
        Iterator i2 = oldLinks.iterator();
        while (i2.hasNext()) {
            PlaybackState2 link = (PlaybackState2) i2.next();
            List<Long> movieIds = oldCategoryLinks.get(link.rowId);
            if (movieIds == null) {
                movieIds = new ArrayList<Long>();
                oldCategoryLinks.put(link.rowId, movieIds);
            }
            movieIds.add(link.movieId);
        }

        for (MovieRecord.CategoryLink link2 : links) {
            if (isCancelled()) {
                break;
            }
            String[] movieCategoryId = link2.categories;
            Long movieId = link2.rowId;
            Long sourceId = link2.sourceId;
            if (movieCategoryId != null) {
                int length = movieCategoryId.length;
                for (int i3 = 0; i3 < length; i3++) {
                    String categoryId = movieCategoryId[i3];

                    MovieCategory moviecategory = null;

                    if (idCategories.containsKey(sourceId)) {
                        moviecategory = (MovieCategory) ((Map) idCategories.get(sourceId)).get(categoryId);
                    }
                    // Example: a movie from source 7 tagged x resolves to source 7's category x if
                    // it exists, otherwise to the source-independent category x; if neither
                    // exists, the tag is ignored.
                    if (moviecategory == null && idCategories.containsKey((Object) null)) {
                        moviecategory = (MovieCategory) ((Map) idCategories.get((Object) null)).get(categoryId);
                    }
                    if (moviecategory != null) {
                        List<Long> oldMovieids = (List) oldCategoryLinks.get(moviecategory.rowId);
                        // A link is inserted only if it is not stored yet, the pageSize cap has
                        // not been reached, and either a page is given or the source does not use
                        // VOD paging. The cap counts inserts across all categories in this call,
                        // so pageSize 20 stops inserting after 20 rows.
                        if ((page != null || !this.settings.isVodPagingEnabled(sourceId.intValue()))
                        && (oldMovieids == null || !oldMovieids.contains(movieId)) && (pageSize == null || linksInserted.size() < pageSize.intValue())) {
                            // With a page, the link is stored under the current movie sort
                            // setting; without one, sort stays null.
                            Integer num = null;
                            if (page != null) {
                                num = Integer.valueOf(this.settings.getMovieSorting());
                            }
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("movie_category_id", moviecategory.rowId);
                            initialValues.put("movie_id", movieId);
                            initialValues.put("page", page);
                            initialValues.put("sort", num);
                            initialValues.put("timestamp", (Long) null);
                            linksInserted.add(initialValues);
                        } else if (oldCategoryLinks.containsKey(moviecategory.rowId)) {
                            ((List) oldCategoryLinks.get(moviecategory.rowId)).remove(movieId);
                        }
                    }
                }
            }
        }

        try {
            // Each stored link still left is turned into a delete, addressed by category, movie
            // and, for paged syncs, the current sort.
            for (Map.Entry<Long, List<Long>> entry : oldCategoryLinks.entrySet()) {
                if (isCancelled()) {
                    break;
                }
                for (Long movieId : entry.getValue()) {
                    ContentProviderOperation.Builder operationMap = ContentProviderOperation.newDelete(MovieToCategoryContract.buildMovieToCategoryUri(entry.getKey(), movieId, page != null ? Integer.valueOf(this.settings.getMovieSorting()) : null));
                    linksRemove.add(operationMap.build());
                }
            }
        } catch (Exception ex) {
            LogHelper.error("se.elvinix.tvlibrary.core.data.e", "Error while cleaning up movies to movie categories", ex);
        }

        // Inserts run before deletes, and failures of either are logged.
        try {
            // Both batches are sent even after cancellation, because cancellation only stops the
            // collecting loops.
            ContentHelper.bulkInsertBatched(MovieToCategoryContract.movieToCategoryUri, linksInserted, CATEGORY_INSERT_LIMIT, this.resolver, this.batcher);
            ContentHelper.applyBatchOperations("se.quanotec.sparkle.extended", linksRemove, CATEGORY_UPDATE_LIMIT, this.resolver, this.batcher);
        } catch (Exception ex) {
            Log.e("se.elvinix.tvlibrary.core.data.e", "Error while writing movies to movie categories", ex);
        }
    }

    /**
     * Entry point on the executor thread. Without a context nothing happens, not even onIdle. When
     * the device is not interactive, only a type-1 sync proceeds; other types report straight to
     * onIdle.
     */
    @Override
    public final void run() {
        if (this.context == null) {
            return;
        }
        if (this.syncType == 1 || this.powerManager.isInteractive()) {
            if (this.forceRefresh) {
                // Clearing the stored last-sync time makes isRecentlySynced false for every source
                // in this run.
                this.settings.setMoviesLastSync(null);
            }
            if (this.syncType == 2) {
                syncMovieCategories();
            } else if (this.sourceId == null) {
                syncMovieCategories();
                if (!isCancelled()) {
                    TvRepository repository = new TvRepository(this.context);
                    List<Integer> sourceIds = new ArrayList<Integer>();
                    ArrayList<ContentProviderOperation> movies = new ArrayList<ContentProviderOperation>();
                    // Counts restart so that the movie stage reports fresh per-source totals.
                    this.movieCounts.clear();
                    for (Integer freshSourceId : this.settings.getSourceIds(true)) {
                        if (isCancelled()) {
                            break;
                        } else if (!Boolean.FALSE.equals(this.sourceResults.get(freshSourceId))) {
                            // Unselected or recently synced sources are not fetched. Their
                            // progress is rebuilt from stored data (summed category totals when
                            // paging, otherwise the stored movie count), and the source joins
                            // sourceIds.
                            if (!DeviceUtils.isSelectedChannel(this.context, freshSourceId) || this.isRecentlySynced(freshSourceId)) {
                                if (this.throttledListener != null) {
                                    if (this.settings.isVodPagingEnabled(freshSourceId)) {
                                        for (MovieCategory movieCategory : repository.getChannelCategories(MovieCategoryContract.buildMovieCategoryFilterUri(freshSourceId, null, false, null))) {
                                            if (this.movieCounts.get(freshSourceId, -1) == -1) {
                                                this.movieCounts.put(freshSourceId, movieCategory.totalItems != null ? movieCategory.totalItems : 0);
                                            } else {
                                                this.movieCounts.put(freshSourceId, (movieCategory.totalItems != null ? movieCategory.totalItems : 0) + this.movieCounts.get(freshSourceId));
                                            }
                                            this.throttledListener.onMoviesSynced(freshSourceId, this.movieCounts.get(freshSourceId));
                                        }
                                    } else {
                                        Uri movieUri = MovieContract.buildMovieUriForSource(freshSourceId);
                                        if (movieUri != null) {
                                            throttledListener.onMoviesSynced(freshSourceId, repository.countMovies(movieUri));
                                        }
                                    }
                                }
                                sourceIds.add(freshSourceId);
                            } else {
                                // Before fetching, last_updated is cleared on all of the source's
                                // movies.
                                ContentValues categoryValues = new ContentValues();
                                categoryValues.put("last_updated", (Long)null);
                                this.resolver.update(MovieContract.buildMovieUriForSource(freshSourceId), categoryValues, null, null);

                                // Paging sources refresh each stored category from page 0 instead
                                // of fetching the full list, so no stale-movie deletes are queued
                                // for them here.
                                if (this.settings.isVodPagingEnabled(freshSourceId)) {
                                    for (MovieCategory movieCategory2 : repository.getChannelCategories(MovieCategoryContract.buildMovieCategoryFilterUri(freshSourceId, null, false, null))) {
                                        syncCategory(freshSourceId.intValue(), 0, movieCategory2.movieCategoryId);
                                    }
                                } else {
                                    HashMap<Long, MovieRecord> dbMoviesByRow = new HashMap<Long, MovieRecord>();
                                    for (MovieRecord movie : repository.queryMovies(MovieContract.buildMovieUriForSource(freshSourceId))) {
                                        dbMoviesByRow.put(movie.rowId, movie);
                                    }
                                    // After a successful full fetch, dbMoviesByRow holds only
                                    // movies the source no longer lists. They are queued as
                                    // deletes and flushed through flushUpdates, which counts
                                    // deletes only before Android N. A failed fetch keeps the
                                    // source's movies and adds the source to sourceIds.
                                    if (syncMovies(freshSourceId.intValue(), (Integer)null, (String)null, (String)null, dbMoviesByRow)) {
                                        for (MovieRecord dbMovie2 : dbMoviesByRow.values()) {
                                            if (isCancelled() || sourceIds.contains(dbMovie2.sourceId.intValue())) {
                                                break;
                                            }
                                            movies.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(MovieContract.movieUri, dbMovie2.rowId)).build());
                                        }
                                        try {
                                            flushUpdates(freshSourceId.intValue(), movies, true);
                                        } catch (Exception ex) {
                                            Log.e("se.elvinix.tvlibrary.core.data.e", "Error while cleaning up movies", ex);
                                        }
                                    } else {
                                        sourceIds.add(freshSourceId);
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // Runs even when the loop above was stopped by cancellation. A failure
                        // here is only logged.
                        this.resolver.delete(MovieContract.buildMovieFilterUri(this.settings.getSourceIds(true).toArray(new Integer[0]), Boolean.TRUE, null, null, null, null, null, null), null, null);
                    } catch (Exception ex) {
                        Log.e("se.elvinix.tvlibrary.core.data.e", "Error while deleting movie sources", ex);
                    }
                }
                // Cache clearing and relinking run even when the category stage was cancelled,
                // though each loop stops at its next cancellation check.
                for (Integer syncedSourceId : this.settings.getSourceIds(true)) {
                    if (isCancelled()) {
                        break;
                    } else if (this.settings.isVodPagingEnabled(syncedSourceId)) {
                        this.resolver.delete(ContentUris.withAppendedId(MovieToCategoryContract.clearCacheUri, syncedSourceId), null, null);
                    }
                }
                TvRepository repository2 = new TvRepository(this.context);
                // Relinks every stored movie against every stored category, with no page or size
                // limit.
                syncCategoryLinks(repository2.getChannelCategories(MovieCategoryContract.movieCategoryUri), repository2.queryMovieCategoryLinks(MovieToCategoryContract.movieToCategoryUri), repository2.queryMovieCategories(MovieContract.movieUri), null, null);
            } else if (this.query != null) {
                TvRepository repository = new TvRepository(this.context);
                HashMap<Long, MovieRecord> dbMoviesBySource = new HashMap<Long, MovieRecord>();
                for (MovieRecord movie : repository.queryMovies(MovieContract.buildMovieUriForSource(sourceId))) {
                    dbMoviesBySource.put(movie.rowId, movie);
                }
                syncMovies(this.sourceId.intValue(), null, this.query, null, dbMoviesBySource);
            } else if (this.categoryName != null && this.page != null) {
                syncCategory(this.sourceId, this.page, this.categoryName);
                if (!isCancelled()) {
                    if (!Boolean.FALSE.equals(this.sourceResults.get(this.sourceId))) {
                        TvRepository repository = new TvRepository(this.context);
                        MovieCategory movieCategory = repository.findChannelCategory(this.sourceId, this.categoryName);
                        if (movieCategory != null) {
                            syncCategoryLinks(Collections.singletonList(movieCategory), repository.queryMovieCategoryLinks(MovieToCategoryContract.buildMovieToCategoryUri(movieCategory.rowId, null, this.settings.getMovieSorting())), repository.queryMovieCategories(MovieContract.movieSourceCategoryUri.buildUpon().appendQueryParameter("source_id", String.valueOf(this.sourceId)).appendQueryParameter("category_id", String.valueOf(movieCategory.rowId)).build()), this.page, movieCategory.pageSize);
                        }
                    }
                }
            }
            onIdle(this.sourceResults);
        } else {
            onIdle(this.sourceResults);
        }
    }

}
