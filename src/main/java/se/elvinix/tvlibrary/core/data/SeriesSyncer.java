/*
 * Mirrors a source's series catalogue into the content provider in one of several modes, chosen by
 * syncType and the constructor arguments. A full run refreshes categories, then each selected
 * source's series, then the series-to-category links. A category-only run refreshes categories
 * alone. A single-source run either searches by title or loads one category page. Series and
 * categories are diffed against stored rows: new items are batched as inserts, changed ones as
 * updates, and stored rows left unmatched are deleted. Per-source outcome is recorded in
 * syncStatus, where false makes later steps skip that source. progressCounts accumulates
 * per-source counts that are reported to progressListener.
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
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseIntArray;

import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import app.catalog.provider.WatchPosition;
import app.contenturi.SeriesCategoryContract;
import app.contenturi.SeriesContract;
import app.contenturi.SeriesToCategoryContract;
import app.epg2.EpgSource;
import app.iptv.model.SeriesCategoryStore;
import app.iptv.model.SeriesSlice;
import logging.LogHelper;
import app.settings.TvSettings;
import app.settings2.Availability;
import app.settings2.DeviceUtils;
import app.sourcefactory.ChannelKind;
import tasks.SeriesProgressThrottle;
import tasks.SeriesQueryCallable;
import tasks.SeriesSyncRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class used to synchronize series from source to database.
 */
public class SeriesSyncer implements Runnable {
    /**
     * Logger handed to every batched insert and apply call made by this instance.
     */
    public final LogHelper batchSession;
    // Batch sizes for content provider operations
    public static final ContentHelper.BatchSize categoryInsertCache = new ContentHelper.BatchSize(1000);
    public static final ContentHelper.BatchSize categoryUpdateCache = new ContentHelper.BatchSize(100);
    public static final ContentHelper.BatchSize seriesInsertCache = new ContentHelper.BatchSize(1000);
    public static final ContentHelper.BatchSize seriesUpdateCache = new ContentHelper.BatchSize(100);
    /**
     * Static, so every syncer instance shares the same batch settings; episodeUpdateCache is also
     * used by EpisodeSyncCallback for episode batches.
     */
    public static final ContentHelper.BatchSize episodeUpdateCache = new ContentHelper.BatchSize(100);
    // Executor (newest tasks are executed first)
    public static final ThreadPoolExecutor syncExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>() {
        // ThreadPoolExecutor hands work to its queue through offer while its single thread is
        // busy. Routing add, offer and put to the head makes the deque LIFO. Example: with A
        // running, submitting B and then C runs C before B.
        @Override public boolean add(Runnable e) {
            return offerFirst(e);
        }
        @Override public boolean offer(Runnable o) {
            return offerFirst(o);
        }
        @Override public void put(Runnable o) throws InterruptedException {
            putFirst(o);
        }
        @Override public boolean offer(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
            return offerFirst(o, timeout, unit);
        }
    });
    // Synchronization status
    public final HashMap syncStatus = new HashMap<>();
    /**
     * Negative ids return null instead of a Future, and seriesId must be non-null because the
     * comparison unboxes it. All tasks share the single-thread executor, so at most one runs at a
     * time.
     */
    public static Future submitSync(final Context context, Long seriesId, SeriesSyncListener listener, boolean forceSync) {
        if (seriesId < 0)
            return null;
        SeriesSyncRunnable runnable = new SeriesSyncRunnable(context, seriesId, listener, forceSync);
        return syncExecutor.submit(runnable);
    }
    /**
     * onSeriesUpdated is called with the merged series after its row has been written by
     * EpisodeSyncCallback.
     */
    public interface SeriesSyncListener {
        void onSeriesUpdated(Series series);
        void onSyncCompleted();
    }
    /**
     * Hook run at the end of run; the map is keyed by source id, or null for sourceless
     * categories, with a Boolean per source. The default does nothing.
     */
    public void onSyncEnd(HashMap syncStatus) {}
    // Synchronization types
    private static final int TYPE_CATEGORIES = 2;
    /**
     * TYPE_SERIES comes from the three-argument constructor and TYPE_SEARCH from the four-argument
     * one. TYPE_SERIES is the only type that runs while the device is not interactive, and it
     * always rewrites category totals in syncSeries.
     */
    private static final int TYPE_SERIES = 1;
    private static final int TYPE_SEARCH = 3;
    // Synchronization variables
    public final int syncType;
    /**
     * When true, run clears the stored series last-sync time before any other step.
     */
    public final boolean resetBeforeSync;
    /**
     * Null selects the full sync over all configured sources in run; non-null selects the
     * single-source branch.
     */
    public final Integer sourceId;
    public final String seriesTitle;
    /**
     * run reads externalId as a series category id and categoryId as the target page of that
     * category.
     */
    public final String externalId;
    public final Integer categoryId;
    /**
     * Polled through isCancelled at the top of every long loop; a null value means the sync is
     * never cancelled.
     */
    public final Availability cancelCheck;
    public final Context context;
    /**
     * These four fields are set only when the context is non-null; run returns before using them
     * in that case.
     */
    public PowerManager powerManager;
    public SeriesProgressThrottle progressListener;
    public TvSettings database;
    public ContentResolver contentResolver;
    /**
     * Fixed at construction; isRecentlySynced measures elapsed time from here, not from the moment
     * of the check.
     */
    public final long startTime = System.currentTimeMillis();
    /**
     * Per-source running totals for progress reports; reads use get(key, -1) so that -1 marks a
     * key not yet present.
     */
    public final SparseIntArray progressCounts = new SparseIntArray();

    public SeriesSyncer(Context context, boolean resetViewed, Availability cancelCheck) {
        this(context, TYPE_SERIES, resetViewed, null, null, null, null, cancelCheck);
    }

    /**
     * The title argument lands in externalId while seriesTitle stays null, so run treats it as a
     * series category id and categoryId as the page to load.
     */
    public SeriesSyncer(Context context, Integer sourceId, String title, Integer categoryId) {
        this(context, TYPE_SEARCH, false, sourceId, null, title, categoryId, null);
    }

    public SeriesSyncer(Context context,
                         int syncType,
                         boolean resetViewed,
                         Integer sourceId,
                         String seriesTitle,
                         String externalId,
                         Integer categoryId,
                         Availability cancelCheck) {
        this.context = context;
        this.syncType = syncType;
        this.resetBeforeSync = resetViewed;
        this.sourceId = sourceId;
        this.seriesTitle = seriesTitle;
        this.externalId = externalId;
        this.categoryId = categoryId;
        this.cancelCheck = cancelCheck;
        this.batchSession = new LogHelper(Log.ERROR);
        // With a null context, powerManager, database and contentResolver stay null.
        if (context != null) {
            this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.database = new TvSettings(context);
            this.contentResolver = context.getContentResolver();
        }
    }

    /**
     * Adds the count returned by the batched insert to this source's running total and reports it.
     * Example: no entry yet means a start of 0; 1000 inserted reports 1000, and a later flush of
     * 250 reports 1250.
     */
    public final void flushInserts(int syncProgressId, ArrayList<ContentValues> insertRows, boolean updateProgress) throws Exception {
        int inserted = ContentHelper.bulkInsertBatched(SeriesContract.seriesUri,
                insertRows, seriesInsertCache, contentResolver, batchSession);
        if (updateProgress && progressListener != null) {
            if (progressCounts.get(syncProgressId, -1) == -1)
                progressCounts.put(syncProgressId, 0);
            progressCounts.put(syncProgressId, progressCounts.get(syncProgressId) + inserted);
            progressListener.onSeriesSynced(syncProgressId, progressCounts.get(syncProgressId));
        }
        // Clearing lets the caller keep reusing the list; the series loop flushes at 1000 rows and
        // again at the end, and without this the same rows would be inserted twice.
        insertRows.clear();
    }

    public final void flushUpdates(int syncProgressId, ArrayList<ContentProviderOperation> updateRows, boolean updateProgress) throws Exception {
        int processed = 0;
        // Only non-delete operations count toward progress, but isDelete exists only from API 24.
        // Example: 3 updates and 2 deletes give 3 on API 24 and above and 5 on older releases.
        for (ContentProviderOperation operation : updateRows) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && operation.isDelete())
                continue;
            ++processed;
        }
        ContentHelper.applyBatchOperations("se.quanotec.sparkle.extended", updateRows,
                seriesUpdateCache, contentResolver, batchSession);
        if (updateProgress && progressListener != null) {
            if (progressCounts.get(syncProgressId, -1) == -1)
                progressCounts.put(syncProgressId, 0);
            progressCounts.put(syncProgressId, progressCounts.get(syncProgressId) + processed);
            progressListener.onSeriesSynced(syncProgressId, progressCounts.get(syncProgressId));
        }
        updateRows.clear();
    }

    /**
     * Returns true only when cancelCheck is set and its isAvailable reports true.
     */
    public final boolean isCancelled() {
        return cancelCheck != null && cancelCheck.isAvailable();
    }

    /**
     * The interval comes from settings with a one-day default, and 0 also becomes one day.
     * Example: with one day and a stored time 2 hours before startTime the result is true; a
     * stored 0 or a negative interval gives false.
     */
    public boolean isRecentlySynced(Integer seriesSourceId) {
        long syncInterval = database.getSynchronizationInterval(DateUtils.DAY_IN_MILLIS);
        if (syncInterval == 0)
            syncInterval = DateUtils.DAY_IN_MILLIS;
        long lastSyncTime = database.preferences.getLong("series_last_sync", 0);
        return lastSyncTime != 0 && syncInterval > 0 && startTime - lastSyncTime < syncInterval;
    }

    /**
     * Resolves the stored category for this source, loads only the series filtered by that
     * category's row id, and syncs them. Returns silently when the category is not stored.
     * Leftover series are not deleted here.
     */
    public final void syncCategoryByName(int categorySourceId, Integer categoryId, String seriesCategoryId) {
        TvRepository tvRepository = new TvRepository(context);
        SeriesCategory seriesCategory = tvRepository.findSeriesCategory(categorySourceId, seriesCategoryId);
        if (seriesCategory == null)
            return;
        HashMap<Long, Series> databaseSeries = new HashMap<>();
        ArrayList<Series> seriesList = tvRepository.querySeries(SeriesContract.buildSeriesFilterUri(null, null,
                seriesCategory.id, null, null, null, null, null));
        for (Series series : seriesList)
            databaseSeries.put(series.id, series);
        syncSeries(categorySourceId, categoryId, null, seriesCategoryId, databaseSeries);
    }

    /**
     * Returns false for an unselected source or any exception, and true on success or when no
     * provider record can be created. syncStatus is written only on success or exception.
     */
    public final boolean syncSeries(int syncProgressId, Integer categoryId, String seriesTitle, String seriesCategoryId, HashMap<Long, Series> databaseSeries) {
        HashMap syncStatus = this.syncStatus;
        Context context = this.context;
        // Pre-check if source is selected
        if (!DeviceUtils.isSelectedChannel(context, syncProgressId))
            return false;
        ArrayList<ContentProviderOperation> updates = new ArrayList<>();
        ArrayList<ContentValues> inserts = new ArrayList<>();
        // Progress is reported only for a full-source pass with no title, no category and no page.
        boolean updateProgress = seriesTitle == null && seriesCategoryId == null && categoryId == null;
        HashMap<String, Series> sourceSeries = new HashMap<>();
        for (Series series : databaseSeries.values()) {
            if (series.sourceId == syncProgressId)
                sourceSeries.put(series.seriesId, series);
        }
        EpgSource provider = null;
        try {
            provider = ChannelKind.createRecord(context, database, null, syncProgressId);
            // Stop if no source is available
            if (provider == null)
                return true;
            int syncSourceId = provider.providerId;
            int search = seriesTitle == null ? 3 : 0;
            SeriesSlice slice = (SeriesSlice) new SeriesQueryCallable(this,
                    search, seriesTitle, provider, seriesCategoryId, categoryId).execute();
            // As read here, the slice's end field is the page size and its start field the total
            // item count.
            int pageSize = slice.end;
            int totalItems = slice.start;
            // Store category totals and report progress
            if (seriesCategoryId != null && categoryId != null) {
                TvRepository repository = new TvRepository(context);
                SeriesCategory seriesCategory = repository.findSeriesCategory(syncProgressId, seriesCategoryId);
                // Totals are written for TYPE_SERIES runs, or otherwise only when the stored
                // category has neither a total nor a page size and both fetched values are
                // positive.
                if (seriesCategory != null && (syncType == TYPE_SERIES
                             || (seriesCategory.totalItems == null && totalItems > 0 && seriesCategory.pageSize == null && pageSize > 0))) {
                    ContentResolver contentResolver = this.contentResolver;
                    ContentValues values = new ContentValues();
                    values.put("total_items", totalItems);
                    values.put("page_size", pageSize);
                    contentResolver.update(ContentUris.withAppendedId(SeriesCategoryContract.seriesCategoryUri, seriesCategory.id),
                            values, null, null);
                    // The first category seeds this provider's count with its total; later
                    // categories add to it. Example: totals 40 and 25 report 40, then 65.
                    if (progressListener != null) {
                        if (progressCounts.get(syncSourceId, -1) == -1)
                            progressCounts.put(syncSourceId, totalItems);
                        else
                            progressCounts.put(syncSourceId, progressCounts.get(syncSourceId) + totalItems);
                        progressListener.onSeriesSynced(syncSourceId, progressCounts.get(syncSourceId));
                    }
                }
            }
            long currentTime = System.currentTimeMillis();
            // A cancel breaks out here, but the rows already gathered are still flushed and the
            // source is still marked true.
            for (app.iptv.model.Series seriesItem : (ArrayList<app.iptv.model.Series>) slice.items) {
                if (isCancelled())
                    break;
                Long sourceId = (long) syncSourceId;
                Long seriesId = -1L;
                String itemSeriesId = seriesItem.getSeriesId();
                String[] seriesCategories = seriesItem.getCategories();
                String title = seriesItem.getTitle();
                String summary = seriesItem.getDescription();
                String[] genres = seriesItem.getGenres();
                String country = seriesItem.getCountry();
                String releaseDate = seriesItem.getReleaseYear();
                String backgroundImageUrl = seriesItem.getBackgroundImage();
                String cardImageUrl = seriesItem.getImage();
                String[] directors = seriesItem.getDirectors();
                String[] actors = seriesItem.getActors();
                String rating = seriesItem.getReviewRating();
                String trailer = seriesItem.getTrailer();
                String videoUrl = seriesItem.getUrl();
                Long lastModified = seriesItem.getLastModified();
                Integer tmdbId = seriesItem.getTmdbId();

                Boolean viewed = null;
                // Apply series rules if available
                app.iptv.model.Series seriesRules = provider.getSeriesRules().getSeriesById(seriesItem.getSeriesId());
                if (seriesRules != null) {
                    if (seriesRules.getCategories() != null) {
                        HashSet<String> combinedCategories = new HashSet<>();
                        if (seriesItem.getCategories() != null)
                            Collections.addAll(combinedCategories, seriesItem.getCategories());
                        Collections.addAll(combinedCategories, seriesRules.getCategories());
                        seriesCategories = combinedCategories.toArray(new String[]{});
                    }
                    viewed = seriesRules.getWatched();
                }
                Series series = sourceSeries.get(seriesItem.getSeriesId());
                if (series == null) {
                    // A new series without lastModified gets currentTime, which is one value
                    // shared by the whole slice.
                    if (seriesItem.getLastModified() == null)
                        lastModified = currentTime;
                    inserts.add(Series.toContentValues(new Series(seriesId, itemSeriesId, seriesCategories, null, sourceId, title, summary, genres,
                            country, releaseDate, backgroundImageUrl, cardImageUrl, directors, actors, rating, trailer, videoUrl, lastModified, tmdbId, viewed, null)));
                } else {
                    // For each optional field, a null fetched value falls back to the stored one;
                    // title, card image, rating, URL and categories always come from the source.
                    Long existingId = series.id;
                    // Use existing data if not set
                    summary = seriesItem.getDescription() == null
                            ? series.description : summary;
                    // Stored genres are joined and re-split in the same way as in
                    // EpisodeSyncCallback.
                    if (seriesItem.getGenres() == null) {
                        String joinedGenres = series.genres != null ? TextUtils.join(",", series.genres) : null;
                        genres = joinedGenres != null ? joinedGenres.split(",") : null;
                    }
                    country = seriesItem.getCountry() == null
                            ? series.country : country;
                    releaseDate = seriesItem.getReleaseYear() == null
                            ? series.releaseYear : releaseDate;
                    backgroundImageUrl = seriesItem.getBackgroundImage() == null
                            ? series.backgroundImage : backgroundImageUrl;
                    directors = seriesItem.getDirectors() == null
                            ? series.directors : directors;
                    actors = seriesItem.getActors() == null
                            ? series.actors : actors;
                    trailer = seriesItem.getTrailer() == null
                            ? series.trailer : trailer;
                    // Use existing series time if available
                    if (seriesItem.getLastModified() == null)
                        lastModified = series.lastModified != null ? series.lastModified : currentTime;
                    tmdbId = seriesItem.getTmdbId() == null
                            ? series.tmdbId : tmdbId;
                    // Update series if changed
                    viewed = series.watched;
                    // The stored watched flag and lastUpdated are carried over, so a difference in
                    // source data alone decides whether an update is queued.
                    Series update = new Series(seriesId, itemSeriesId, seriesCategories, null, sourceId, title, summary, genres,
                            country, releaseDate, backgroundImageUrl, cardImageUrl, directors, actors, rating, trailer, videoUrl, lastModified, tmdbId, viewed, series.lastUpdated);
                    // An unchanged series counts as progress at once; a changed one is counted
                    // later, when flushUpdates applies its operation.
                    if (!update.equals(series)) {
                        updates.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(SeriesContract.seriesUri, existingId))
                                .withValues(Series.toContentValues(update))
                                .build());
                    } else if (updateProgress && progressListener != null) {
                        if (progressCounts.get(syncSourceId, -1) == -1)
                            progressCounts.put(syncSourceId, 1);
                        else
                            progressCounts.put(syncSourceId, progressCounts.get(syncSourceId) + 1);
                        progressListener.onSeriesSynced(syncSourceId, progressCounts.get(syncSourceId));
                    }
                    // Remove series from todo list
                    databaseSeries.remove(existingId);
                }
                // Bulk insert if threshold is exceeded
                if (inserts.size() >= 1000)
                    flushInserts(syncProgressId, inserts, updateProgress);
                // Bulk update if threshold is exceeded
                if (updates.size() >= 1000)
                    flushUpdates(syncProgressId, updates, updateProgress);
            }
            // Bulk insert if items are left
            flushInserts(syncProgressId, inserts, updateProgress);
            // Bulk update if items are left
            flushUpdates(syncProgressId, updates, updateProgress);
            // true lets run delete the leftovers; false makes run skip that source's cleanup.
            syncStatus.put(syncProgressId, true);
            return true;
        } catch (Exception e) {
            syncStatus.put(syncProgressId, false);
        }
        return false;
    }

    /**
     * Sources are handled one by one, each in its own try block. Matched stored categories are
     * removed from databaseCategories as they are processed, so after the loop that list holds
     * only unmatched rows, which the cleanup then deletes or keeps according to ignoreSourceIds.
     */
    public final void syncSeriesCategories() {
        LogHelper batchSession = this.batchSession;
        HashMap syncStatus = this.syncStatus;
        Context context = this.context;
        TvRepository tvRepository = new TvRepository(context);
        ArrayList<ContentProviderOperation> updates = new ArrayList<>();
        ArrayList<ContentValues> inserts = new ArrayList<>();
        ArrayList<Integer> ignoreSourceIds = new ArrayList<>();
        ArrayList<SeriesCategory> databaseCategories = tvRepository.getAllSeriesCategories();
        // null goes first so that categories without a source, which come only from settings
        // defaults, are processed before any real source.
        ArrayList<Integer> loadSourceIds = new ArrayList<>();
        // Categories without source are loaded first
        loadSourceIds.add(null);
        TvSettings settings = database;
        ArrayList<Integer> sourceIds = settings.getSourceIds(true);
        loadSourceIds.addAll(sourceIds);
        for (Integer sourceId : loadSourceIds) {
            if (isCancelled())
                break;
            try {
                // Retrieve series categories from source
                ArrayList<app.iptv.model.SeriesCategory> list = new ArrayList<>();
                // Default categories
                SeriesCategoryStore sourceDefaultCategories = settings.getSeriesCategoryCustom(sourceId);
                // Default categories from settings are always part of the list, including for the
                // null source.
                if (sourceDefaultCategories != null)
                    list.addAll(sourceDefaultCategories.getSeriesCategories().values());
                // No source - use only default categories
                List<String> selectedSourceCategories = null;
                if (sourceId != null) {
                    // Only update categories from selected channels
                    if (!DeviceUtils.isSelectedChannel(context, sourceId)
                            || syncType == TYPE_SERIES && isRecentlySynced(sourceId)) {
                        // Ignored sources are recorded so that the cleanup below keeps their
                        // stored categories.
                        ignoreSourceIds.add(sourceId);
                        continue;
                    }
                    // False means the previous update task failed, don't start update again
                    if (Boolean.FALSE.equals(syncStatus.get(sourceId))) {
                        // Throwing here goes to the catch block, which records false again and
                        // adds the source to ignoreSourceIds.
                        throw new Exception("Source already failed - skip series categories");
                    }
                    // Only accept selected categories for providers
                    selectedSourceCategories = settings.getSeriesCategories(sourceId);
                    // Source categories are fetched through CategoryLoader; when no record can be
                    // created, only the defaults are used.
                    EpgSource seriesSource = ChannelKind.createRecord(context, settings, null, sourceId);
                    if (seriesSource != null) {
                        // Add categories from source
                        list.addAll((Collection<app.iptv.model.SeriesCategory>) new CategoryLoader(seriesSource).execute());
                    }
                }
                // Category overrides from settings
                SeriesCategoryStore settingsCategories = settings.getSeriesCategoryOverride(sourceId);
                // Get all stored source categories
                HashMap<String, SeriesCategory> databaseList = new HashMap<>();
                for (SeriesCategory seriesCategory : databaseCategories) {
                    // Stored categories of the current source, keyed by source category id; the
                    // Integer id is widened to Long to match the stored type.
                    if (Objects.equals(seriesCategory.sourceId, sourceId != null ? Long.valueOf(sourceId) : null))
                        databaseList.put(seriesCategory.seriesCategoryId, seriesCategory);
                }
                // Get all categories and update content provider
                for (app.iptv.model.SeriesCategory item : list) {
                    // An item is skipped when it is not a default category and the non-empty
                    // selection omits it. Example: with selection ["a"], non-default "b" is
                    // skipped; an empty or null selection keeps every item.
                    if (isCancelled())
                        break;
                    // Default categories are always kept, others only when selected
                    if ((sourceDefaultCategories == null || !sourceDefaultCategories.getSeriesCategories().containsKey(item.getSeriesCategoryId()))
                            && selectedSourceCategories != null && !selectedSourceCategories.isEmpty()
                            && !selectedSourceCategories.contains(item.getSeriesCategoryId()))
                        continue;
                    // Default values
                    Long id = -1L;
                    String seriesCategoryId = item.getSeriesCategoryId();
                    Long categorySourceId = sourceId != null ? (long) sourceId : null;
                    String title = item.getName();
                    Integer index = item.getIndex();
                    Boolean browsable = null;
                    Integer sortOrder = null;
                    String contentRating = null;
                    // Look up category overrides
                    SeriesCategoryStore settingsStore = settingsCategories;
                    // Override values replace only their non-null fields; without an override,
                    // browsable, sortOrder and contentRating stay null.
                    app.iptv.model.SeriesCategory value = settingsStore != null ? settingsStore.getSeriesCategory(item.getSeriesCategoryId()) : null;
                    // Apply custom category properties
                    if (value != null) {
                        // Set title if available
                        if (value.getName() != null) {
                            title = value.getName();
                        }
                        // Set browsable if available
                        if (value.getBrowsable() != null) {
                            browsable = value.getBrowsable();
                        }
                        // Set sort priority if available
                        if (value.getSortOrder() != null) {
                            sortOrder = value.getSortOrder();
                        }
                        // Set rating if available
                        if (value.getContentRating() != null) {
                            contentRating = value.getContentRating();
                        }
                    }
                    // Check if category exists
                    SeriesCategory databaseCategory = databaseList.get(item.getSeriesCategoryId());
                    if (databaseCategory == null) {
                        ContentValues row = new ContentValues();
                        if (id != null && id != -1) {
                            row.put("_id", id);
                        }
                        row.put("series_category_id", seriesCategoryId);
                        row.put("source_id", categorySourceId);
                        row.put("browsable", browsable);
                        row.put("title", title);
                        row.put("sort_index", index);
                        row.put("sort_order", sortOrder);
                        row.put("content_rating", contentRating);
                        // New categories start without totals; syncSeries fills them in when the
                        // category's series are loaded.
                        row.put("total_items", (Integer)null);
                        row.put("page_size", (Integer)null);
                        inserts.add(row);
                    } else {
                        // Stored totals and page size are copied into the compared row so that a
                        // category refresh neither wipes them nor counts them as a change.
                        Integer totalItems = databaseCategory.totalItems;
                        Integer pageSize = databaseCategory.pageSize;
                        SeriesCategory updateCategory = new SeriesCategory(id, seriesCategoryId, categorySourceId, browsable, title, index, sortOrder, contentRating, totalItems, pageSize);
                        if (!updateCategory.equals(databaseCategory)) {
                            updates.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(SeriesCategoryContract.seriesCategoryUri, databaseCategory.id))
                                    .withValues(SeriesCategory.toContentValues(updateCategory))
                                    .build());
                        }
                        // Remove category from todo list
                        databaseCategories.remove(databaseCategory);
                    }
                }
                // Bulk insert
                ContentHelper.bulkInsertBatched(SeriesCategoryContract.seriesCategoryUri,
                        inserts, categoryInsertCache, contentResolver, batchSession);
                // The lists are reused for the next source, so they must be emptied after each
                // flush or the same rows would be written again.
                inserts.clear();
                // Bulk update
                ContentHelper.applyBatchOperations("se.quanotec.sparkle.extended", updates,
                        categoryUpdateCache, contentResolver, batchSession);
                updates.clear();
                // Marked true only after both flushes succeed; a failure anywhere above lands in
                // the catch block instead.
                syncStatus.put(sourceId, true);
            } catch (Exception e) {
                Log.w("se.elvinix.tvlibrary.core.data.h", "Error while synchronizing series categories for source " + sourceId, e);
                syncStatus.put(sourceId, false);
                ignoreSourceIds.add(sourceId);
            }
        }
        // Remove categories for removed providers
        try {
            // First pass: every category whose source is no longer configured is removed with one
            // delete per source id; processedSources prevents repeat deletes for the same source.
            ArrayList<Integer> processedSources = new ArrayList<>();
            // The source id list is read again, so a source removed while categories were syncing
            // also counts as removed.
            sourceIds = settings.getSourceIds(true);
            for (SeriesCategory item : databaseCategories) {
                if (isCancelled())
                    break;
                boolean deleteRequest = item.sourceId != null && !ignoreSourceIds.contains(item.sourceId.intValue())
                        && !processedSources.contains(item.sourceId.intValue()) && !sourceIds.contains(item.sourceId.intValue());
                if (deleteRequest) {
                    contentResolver.delete(SeriesCategoryContract.seriesCategoryUri,
                            "source_id=" + item.sourceId.toString(), null);
                    processedSources.add(item.sourceId.intValue());
                }
            }
            // Remove unmatched categories
            for (SeriesCategory item : databaseCategories) {
                if (isCancelled())
                    break;
                // Second pass: the remaining unmatched categories are deleted by row id unless
                // their source was ignored or already cleared; sourceless ones are always deleted.
                boolean deleteRequest = (item.sourceId == null || !ignoreSourceIds.contains(item.sourceId.intValue()))
                        && (item.sourceId == null || !processedSources.contains(item.sourceId.intValue()));
                if (deleteRequest) {
                    contentResolver.delete(ContentUris.withAppendedId(SeriesCategoryContract.seriesCategoryUri, item.id), null, null);
                }
            }
        } catch (Exception e) {
            Log.e("se.elvinix.tvlibrary.core.data.h", "Error while cleaning up series categories", e);
        }
    }

    /**
     * Builds series-to-category links for the given series. Each link that should exist and is not
     * stored is inserted; each stored link that is not confirmed is deleted. targetPage and
     * pageSize are set only for a single paged category, where they stamp page and sort values and
     * cap the number of inserts.
     */
    public final void syncSeriesToCategoryLinks(List<SeriesCategory> seriesCategories,
                                           ArrayList<WatchPosition> dbCategoryLinks,
                                           ArrayList<Series.SeriesLinks> allSeries,
                                           Integer targetPage,
                                           Integer pageSize) {
        ContentResolver contentResolver = this.contentResolver;
        LogHelper batchSession = this.batchSession;
        ArrayList<ContentProviderOperation> updates = new ArrayList<>();
        ArrayList<ContentValues> inserts = new ArrayList<>();
        // Lookup from source id to a map of source category id to stored category; the null key
        // holds sourceless categories.
        HashMap<Long, Map<String, SeriesCategory>> sourceCategoryMap = new HashMap<>();
        for (SeriesCategory category : seriesCategories) {
            Map<String, SeriesCategory> map = sourceCategoryMap.get(category.sourceId);
            if (map == null) {
                map = new HashMap<>();
                sourceCategoryMap.put(category.sourceId, map);
            }
            map.put(category.seriesCategoryId, category);
        }
        // Stored links grouped by each link's id, collecting each link's sourceId; later steps
        // compare the key with category row ids and the values with series row ids, and whatever
        // remains is deleted.
        HashMap<Long, List<Long>> dbCategories = new HashMap<>();
        for (WatchPosition link : dbCategoryLinks) {
            List<Long> seriesIds = dbCategories.get(link.id);
            if (seriesIds == null) {
                seriesIds = new ArrayList<>();
                dbCategories.put(link.id, seriesIds);
            }
            seriesIds.add(link.sourceId);
        }
        TvSettings settings = this.database;
        for (Series.SeriesLinks allSery : allSeries) {
            if (isCancelled())
                break;
            String[] databaseSeriesCategoryIds = allSery.categoryIds;
            Long databaseSeriesId = allSery.id;
            Long databaseSeriesSourceId = allSery.sourceId;
            if (databaseSeriesCategoryIds != null) {
                for (String categoryStringId : databaseSeriesCategoryIds) {
                    // The category is looked up under the series' own source first, with the
                    // sourceless categories as fallback.
                    SeriesCategory seriesCategory = sourceCategoryMap.containsKey(databaseSeriesSourceId)
                            ? sourceCategoryMap.get(databaseSeriesSourceId).get(categoryStringId) : null;
                    // Fall back to categories without source
                    if (seriesCategory == null && sourceCategoryMap.containsKey(null)) {
                        seriesCategory = sourceCategoryMap.get(null).get(categoryStringId);
                    }
                    if (seriesCategory != null) {
                        Long seriesCategoryId = seriesCategory.id;
                        List<Long> addedSeries = dbCategories.get(seriesCategoryId);
                        // Verify if VOD buffer is used and if the series should be added
                        boolean addSeriesToCategory = false;
                        // A link is inserted when a page is given or paging is off for the source,
                        // when it is not already stored, and while the inserts stay under
                        // pageSize. Otherwise the pair is taken off the removal list, so the
                        // stored link survives. pageSize counts all inserts, not per category.
                        if ((targetPage != null || !settings.isVodPagingEnabled(databaseSeriesSourceId.intValue()))
                                && (addedSeries == null || !addedSeries.contains(databaseSeriesId))
                                && (pageSize == null || inserts.size() < pageSize)) {
                            addSeriesToCategory = true;
                        }
                        // Add link between series id and category id
                        if (addSeriesToCategory) {
                            // The sort value is stored only with a page, matching the sort part of
                            // the delete URI used below.
                            Integer sort = targetPage != null ? settings.getSeriesSorting() : null;
                            ContentValues row = new ContentValues();
                            row.put("series_category_id", seriesCategoryId);
                            row.put("series_id", databaseSeriesId);
                            row.put("page", targetPage);
                            row.put("sort", sort);
                            row.put("timestamp", (Long) null);
                            inserts.add(row);
                        } else {
                            // Otherwise remove from removal list
                            if (dbCategories.containsKey(seriesCategoryId))
                                dbCategories.get(seriesCategoryId).remove(databaseSeriesId);
                        }
                    }
                }
            }
        }
        // Remove outdated series to category links
        try {
            // Every stored link not confirmed above becomes a delete operation.
            for (Map.Entry<Long, List<Long>> category : dbCategories.entrySet()) {
                if (isCancelled())
                    break;
                for (Long seriesId : category.getValue()) {
                    updates.add(ContentProviderOperation
                            .newDelete(SeriesToCategoryContract.buildSeriesToCategoryUri(category.getKey(),
                                    seriesId, targetPage != null ? settings.getSeriesSorting() : null))
                            .build());
                }
            }
        } catch (Exception e) {
            LogHelper.error("se.elvinix.tvlibrary.core.data.h", "Error while cleaning up series to series categories", e);
        }
        // Bulk insert
        try {
            // Inserts are applied before deletes; a failure in either is swallowed.
            ContentHelper.bulkInsertBatched(SeriesToCategoryContract.seriesToCategoryUri,
                    inserts, categoryInsertCache, contentResolver, batchSession);
            ContentHelper.applyBatchOperations("se.quanotec.sparkle.extended", updates,
                    categoryUpdateCache, contentResolver, batchSession);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the steps chosen by the fields. Every path except a null context ends with onSyncEnd.
     */
    @Override
    public final void run() {
        if (context == null)
            return;
        // Skip when not interactive, unless all series are synchronized
        if (syncType != TYPE_SERIES && !powerManager.isInteractive()) {
            // When the device is not interactive, any type other than TYPE_SERIES ends at once and
            // still reports to onSyncEnd.
            onSyncEnd(syncStatus);
            return;
        }
        boolean resetBeforeSync = this.resetBeforeSync;
        HashMap syncStatus = this.syncStatus;
        Context context = this.context;
        TvSettings settings = database;
        // Clear last sync time if reset is requested
        if (resetBeforeSync) {
            // Done before isRecentlySynced is consulted by the steps below.
            settings.setSeriesLastSync(null);
        }
        // Only reload series categories
        if (syncType == TYPE_CATEGORIES) {
            syncSeriesCategories();
        } else {
            // Reload series categories and series
            Integer sourceId = this.sourceId;
            // Full sync: categories first, so that syncStatus can hold false for sources that
            // failed there.
            if (sourceId == null) {
                syncSeriesCategories();
                if (!isCancelled()) {
                    ContentResolver contentResolver = this.contentResolver;
                    TvRepository tvRepository = new TvRepository(context);
                    ArrayList<Integer> ignoreSourceIds = new ArrayList<>();
                    ArrayList<ContentProviderOperation> updates = new ArrayList<>();
                    // Clear totals counter
                    SparseIntArray totals = this.progressCounts;
                    // Totals restart at zero for this pass, dropping any counts left from the
                    // category step.
                    totals.clear();
                    // Do complete update for all sources
                    for (int sourceId1 : settings.getSourceIds(true)) {
                        // Cancellation stops the per-source loop, but the link rebuilding below
                        // still runs.
                        if (isCancelled())
                            break;
                        // Skip updater if categories update failed
                        if (Boolean.FALSE.equals(syncStatus.get(sourceId1)))
                            continue;
                        // Only update selected channels that were not synchronized recently
                        if (DeviceUtils.isSelectedChannel(context, sourceId1) && !isRecentlySynced(sourceId1)) {
                            // Clear sync time
                            ContentValues values = new ContentValues();
                            // last_updated of every series of the source is cleared before it is
                            // synced.
                            values.put("last_updated", (Long) null);
                            contentResolver.update(SeriesContract.buildSeriesUriForSource(sourceId1), values, null, null);
                            // Sources with VOD paging are synchronized per category
                            if (settings.isVodPagingEnabled(sourceId1)) {
                                // Paged sources are synced one category at a time; passing 0 as
                                // category id makes syncSeries write category totals.
                                List<SeriesCategory> seriesCategories = tvRepository.getSeriesCategories(SeriesCategoryContract
                                        .buildSeriesCategoryFilterUri(sourceId1, null, false, null));
                                for (SeriesCategory seriesCategory : seriesCategories) {
                                    syncCategoryByName(sourceId1, 0, seriesCategory.seriesCategoryId);
                                }
                                // Paged sources skip the leftover deletion, since category loads
                                // cover only part of the catalogue.
                                continue;
                            }
                            // Fetch series from repository
                            HashMap<Long, Series> databaseSeries = new HashMap<>();
                            // The map is keyed by row id so that syncSeries can remove matched
                            // series; the remaining entries are series the source no longer lists.
                            ArrayList<Series> seriesList = tvRepository.querySeries(SeriesContract.buildSeriesUriForSource(sourceId1));
                            // Turn list into map for efficient search
                            for (Series series : seriesList) {
                                databaseSeries.put(series.id, series);
                            }
                            // Sync series and skip cleanup on error
                            if (syncSeries(sourceId1, null, null, null, databaseSeries)) {
                                // If series left then those are not available anymore
                                for (Series series : databaseSeries.values()) {
                                    if (isCancelled())
                                        break;
                                    if (ignoreSourceIds.contains(series.sourceId.intValue()))
                                        break;
                                    updates.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(SeriesContract.seriesUri, series.id)).build());
                                }
                                try {
                                    // Leftover deletes go through flushUpdates, so on API 24 and
                                    // above they do not raise the progress count.
                                    flushUpdates(sourceId1, updates, true);
                                } catch (Exception e) {
                                    Log.e("se.elvinix.tvlibrary.core.data.h", "Error while cleaning up series", e);
                                }
                                continue;
                            }
                            // A failed source is recorded as ignored.
                            ignoreSourceIds.add(sourceId1);
                        } else {
                            // Update total counts
                            if (progressListener != null) {
                                // Sources not synced now still report counts: the sum of stored
                                // category totals when paging is on, or the stored series count
                                // otherwise.
                                if (settings.isVodPagingEnabled(sourceId1)) {
                                    List<SeriesCategory> seriesCategories = tvRepository.getSeriesCategories(SeriesCategoryContract
                                            .buildSeriesCategoryFilterUri(sourceId1, null, false, null));
                                    for (SeriesCategory seriesCategory : seriesCategories) {
                                        if (seriesCategory.totalItems == null)
                                            continue;
                                        if (totals.get(sourceId1, -1) == -1)
                                            totals.put(sourceId1, seriesCategory.totalItems);
                                        else
                                            totals.put(sourceId1, seriesCategory.totalItems + totals.get(sourceId1));
                                        progressListener.onSeriesSynced(sourceId1, totals.get(sourceId1));
                                    }
                                } else {
                                    Uri seriesUri = SeriesContract.buildSeriesUriForSource(sourceId1);
                                    if (seriesUri != null) {
                                        progressListener.onSeriesSynced(sourceId1, tvRepository.countEntries(seriesUri));
                                    }
                                }
                            }
                            // Unselected or recently synced sources are also recorded as ignored.
                            ignoreSourceIds.add(sourceId1);
                        }
                    }
                    try {
                        // One bulk delete addressed by a filter built from the current source ids;
                        // a failure is only logged, so the link rebuilding still runs.
                        contentResolver.delete(SeriesContract.buildSeriesFilterUri(settings.getSourceIds(true).toArray(new Integer[]{}),
                                true, null, null, null, null, null, null), null, null);
                    } catch (Exception e) {
                        Log.e("se.elvinix.tvlibrary.core.data.h", "Error while deleting series sources", e);
                    }
                }
                // Remove series links of sources with VOD paging
                for (int sourceId1 : settings.getSourceIds(true)) {
                    if (isCancelled())
                        break;
                    // Remove all links for VOD buffer
                    if (settings.isVodPagingEnabled(sourceId1)) {
                        // For paged sources all stored links are cleared before the rebuild, so
                        // their links are re-created from scratch.
                        contentResolver.delete(ContentUris.withAppendedId(SeriesToCategoryContract.clearCacheUri, sourceId1), null, null);
                    }
                }
                // Links for every stored series are rebuilt against all categories, with no page
                // or size limit.
                TvRepository tvRepository = new TvRepository(context);
                // Add links between series and series category
                syncSeriesToCategoryLinks(tvRepository.getSeriesCategories(SeriesCategoryContract.seriesCategoryUri),
                        tvRepository.querySeriesCategoryLinks(SeriesToCategoryContract.seriesToCategoryUri),
                        tvRepository.querySeriesInfo(SeriesContract.seriesUri)
                        , null, null);
            } else {
                String seriesTitle = this.seriesTitle;
                if (seriesTitle != null) {
                    TvRepository tvRepository = new TvRepository(context);
                    HashMap<Long, Series> databaseSeries = new HashMap<>();
                    // A title search syncs only matches of this source and deletes nothing, since
                    // the result is a subset of the catalogue.
                    ArrayList<Series> seriesList = tvRepository.querySeries(SeriesContract.buildSeriesUriForSource(sourceId));
                    for (Series series : seriesList)
                        databaseSeries.put(series.id, series);
                    syncSeries(sourceId, null, seriesTitle, null, databaseSeries);
                } else {
                    // Both the category id and the page are needed; with either one missing, this
                    // run only reaches onSyncEnd.
                    String seriesCategoryId = externalId;
                    Integer targetPage = categoryId;
                    if (seriesCategoryId != null && targetPage != null) {
                        syncCategoryByName(sourceId, targetPage, seriesCategoryId);
                        // Links are built only when the category load was not cancelled and the
                        // source was not marked failed.
                        if (!isCancelled() && !Boolean.FALSE.equals(syncStatus.get(sourceId))) {
                            // Add links between series and series category
                            TvRepository tvRepository = new TvRepository(context);
                            SeriesCategory category = tvRepository.findSeriesCategory(sourceId, seriesCategoryId);
                            if (category != null) {
                                // The stored links of this category at the current sort form the
                                // removal list; the series are read by source and category.
                                ArrayList<WatchPosition> deletedLinks = tvRepository.querySeriesCategoryLinks(SeriesToCategoryContract
                                        .buildSeriesToCategoryUri(category.id, null, settings.getSeriesSorting()));
                                ArrayList<Series.SeriesLinks> dbTuple = tvRepository.querySeriesInfo(SeriesContract.seriesSourceCategoryUri
                                        .buildUpon()
                                        .appendQueryParameter("source_id", String.valueOf(sourceId))
                                        .appendQueryParameter("category_id", String.valueOf(category.id))
                                        .build());
                                List<SeriesCategory> seriesCategories = Collections.singletonList(category);
                                // categoryId acts as the target page here, and the category's page
                                // size caps the number of new links.
                                syncSeriesToCategoryLinks(seriesCategories, deletedLinks, dbTuple, categoryId, category.pageSize);
                            }
                        }
                    }
                }
            }
        }
        // Publish end of sync to listeners
        onSyncEnd(syncStatus);
    }
}
