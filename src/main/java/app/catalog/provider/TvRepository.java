package app.catalog.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.settings.UriHelper;
import app.settings2.DeviceUtils;
import app.db.CategoryContract;
import app.db.ChannelContract;
import app.epg.db.CategoryDao;
import app.epg.db.ChannelDao;
import app.epg.db.ProgramMapper;
import app.epg.db.RecordingMapper;
import app.contenturi.MovieCategoryContract;
import app.contenturi.MovieContract;
import app.contenturi.ScheduleContract;
import app.contenturi.SeriesCategoryContract;
import app.contenturi.SeriesContract;
import app.contenturi.SeriesEpisodeContract;
import app.contenturi.TimerContract;
import se.elvinix.tvlibrary.core.data.provider.DbContentProvider;

public class TvRepository {

    public final Context context;
    public final ContentResolver contentResolver;
    /**
     * Timers keyed by row id. After a full load, insertion order follows the sorted order produced
     * in loadTimers; replacing an existing id keeps its position, while a new id from a
     * single-timer load goes to the end.
     */
    public final LinkedHashMap<Long, RecordingTimer> timerCache;
    /**
     * Preview programs keyed by row id. loadPreviewPrograms queries only while this map is empty,
     * so once it is filled it changes only through deletePreviewProgram.
     */
    public final LinkedHashMap<Long, ChannelProgram> previewProgramCache;
    /**
     * Schedules keyed by their _id. registerObservers clears this map and loadSchedules refills
     * it.
     */
    public final LinkedHashMap<Long, RecordingSchedule> scheduleCache;
    /**
     * Recordings read by loadPrograms, keyed by row id. A full load inserts them in start_time
     * order because that is the sort the query asks for.
     */
    public final LinkedHashMap<Long, ChannelItem> programCache;
    /**
     * Filled once by findChannelInfo when it is null and reused after that; nothing in this class
     * refreshes it.
     */
    public ArrayList<Channel> channelInfoList;
    public ArrayList channelCategories;
    /**
     * Stays null until the first loadChannels call. loadChannels treats null, not emptiness, as
     * "not loaded", so an empty map counts as a loaded cache.
     */
    public HashMap<Long, ChannelEntry> channelCache;
    /**
     * MovieCategory rows keyed by rowId, filled by loadChannelCategories and read by
     * getAllChannelCategories and getChannelCategories.
     */
    public final LinkedHashMap<Long, MovieCategory> channelCategoryCache;
    /**
     * SeriesCategory rows keyed by their id field, filled by loadSeriesCategories.
     */
    public final LinkedHashMap<Long, SeriesCategory> seriesCategoryCache;
    /**
     * Episodes keyed by id. A full or by-series load replaces the whole contents, and a
     * single-episode load changes one key.
     */
    public final LinkedHashMap<Long, Episode> episodeCache;
    /**
     * URI of the last full or by-series episode load. loadEpisodesForSeries compares it with the
     * requested series URI to decide whether the cached episodes can be reused.
     */
    private Uri episodeCacheUri;

    /**
     * A HashSet, so adding the same listener twice keeps it once and the order of callbacks is not
     * defined.
     */
    public final HashSet<ProgramListener> programListeners = new HashSet<>();

    /**
     * Each observer in this class is built on a Handler for the main looper, so onChange, the
     * reload it starts and the listener calls that follow all run on the main thread. The
     * one-argument onChange forwards a null URI to the two-argument form, which hands the URI to
     * the load method as it is.
     */
    public final ContentObserver programObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            // A forced reload, so the cache is read again even when it is filled. The URI then
            // decides between rebuilding the whole cache and updating one row.
            loadPrograms(uri, null, null, true);
        }
    };

    /**
     * Told of timer cache changes by loadTimers, deleteTimer and updateTimer.
     */
    public final HashSet<TimerListener> timerListeners = new HashSet<>();

    /**
     * Reloads timers for the changed URI. registerObservers attaches it to TimerContract.timerUri
     * with descendants included, so both the table and single-timer URIs reach it.
     */
    public final ContentObserver timerObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            loadTimers(true, uri);
        }
    };

    /**
     * Preview callbacks carry no arguments, so these listeners learn only that the preview cache
     * changed and can read previewProgramCache for its state.
     */
    public final HashSet<PreviewProgramListener> previewProgramListeners = new HashSet<>();

    /**
     * Notified by loadChannels with arrays of the channels added, updated or removed.
     */
    public final HashSet<ChannelListener> channelListeners = new HashSet<>();
    public final HashSet<ChannelCategoryListener> channelCategoryListeners = new HashSet<>();
    /**
     * Drives loadChannelCategories. registerChannelCategoryObserver attaches it to
     * MovieCategoryContract.movieCategoryUri.
     */
    public final ContentObserver contentObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            loadChannelCategories(true, uri);
        }
    };
    public final HashSet<SeriesCategoryListener> seriesCategoryListeners = new HashSet<>();
    /**
     * Drives a forced loadSeriesCategories. registerSeriesCategoryObserver attaches it to the
     * series category URI.
     */
    public final ContentObserver seriesCategoryObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            loadSeriesCategories(true, uri);
        }
    };
    public final HashSet<EpisodeListener> episodeListeners = new HashSet<>();

    /**
     * Forces loadEpisodes for the changed URI; a full-table or by-series URI rebuilds the whole
     * episode cache.
     */
    public final ContentObserver episodeObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            loadEpisodes(true, uri);
        }
    };

    /**
     * Forces loadChannels for the changed URI, which updates channelCache and notifies channel
     * listeners.
     */
    public final ContentObserver channelObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            loadChannels(true, uri);
        }
    };

    /**
     * Forces loadSchedules for the changed URI. registerObservers attaches it to
     * ScheduleContract.scheduleUri with descendants.
     */
    public final ContentObserver scheduleObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            loadSchedules(true, uri);
        }
    };
    public final HashSet<ScheduleListener> scheduleListeners = new HashSet<>();

    /**
     * Builds empty caches only; nothing is queried or observed until a load or register method
     * runs. channelCache is left null here, and loadChannels creates it.
     */
    public TvRepository(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();

        this.scheduleCache = new LinkedHashMap<>();
        this.timerCache = new LinkedHashMap<>();
        this.programCache = new LinkedHashMap<>();
        this.previewProgramCache = new LinkedHashMap<>();
        this.channelCategoryCache = new LinkedHashMap<>();
        this.seriesCategoryCache = new LinkedHashMap<>();
        this.episodeCache = new LinkedHashMap<>();
    }

    /**
     * Forces loadPrograms on the URI and returns its first row or null. As a side effect, the
     * cache entry for a single-item URI is updated, or removed when no row comes back, and program
     * listeners are notified.
     */
    public final ChannelItem getProgram(Uri uri) {
        ArrayList<ChannelItem> list = loadPrograms(uri, null, null, true);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * refreshPrograms queries only when programCache is empty; otherwise this returns a copy of
     * the cached values as they stand, in their stored order.
     */
    public final ArrayList<ChannelItem> getAllPrograms() {
        refreshPrograms();
        return new ArrayList<>(programCache.values());
    }

    /**
     * Scans the cached programs for a programId equal to the first argument and an intentUri equal
     * to the second. Objects.equals lets a null programId match a null argument, but a program
     * with a null intentUri is never kept.
     */
    public final ArrayList<ChannelItem> getProgramsByChannelAndTag(Long programId,
                                                                   String intentUri) {
        refreshPrograms();
        ArrayList<ChannelItem> programs = new ArrayList<>();
        for (ChannelItem program : programCache.values()) {
            if (Objects.equals(program.programId, programId)) {
                if (program.intentUri != null && program.intentUri.equals(intentUri))
                    programs.add(program);
            }
        }
        return programs;
    }

    /**
     * Forces a load of one schedule URI, so the cache entry for this id is refreshed or removed
     * and schedule listeners are notified before the first row is returned.
     */
    public final RecordingSchedule getSchedule(Long id) {
        ArrayList<RecordingSchedule> list = loadSchedules(true,
                ContentUris.withAppendedId(ScheduleContract.scheduleUri, id));
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Non-forced load: the provider is queried only when scheduleCache is empty. Returns the first
     * cached schedule, in map order, whose sourceId matches and whose scheduleId equals the second
     * argument, or null.
     */
    public final RecordingSchedule findSchedule(Long sourceId, String channelId) {
        this.loadSchedules(false, ScheduleContract.scheduleUri);
        for (RecordingSchedule schedule : scheduleCache.values()) {
            if (Objects.equals(schedule.sourceId, sourceId) && schedule.scheduleId.equals(channelId))
                return schedule;
        }
        return null;
    }

    /**
     * Reads series straight from the provider with no cache. The sort order is chosen first from
     * the category_id query parameter, then rows are read page by page until a short page comes
     * back.
     */
    public final ArrayList<Series> querySeries(Uri uri) {
        int sortType;
        // sortType 2 is chosen only when a category_id parameter is present and names the one
        // fixed category; a missing parameter goes straight to 1.
        if (uri.getQueryParameter("category_id") != null) {
            String categoryIdParam = uri.getQueryParameter("category_id");
            Long categoryId = 0L;
            try {
                categoryId = Long.parseLong(categoryIdParam);
            } catch (NumberFormatException e) {
                // a non-numeric id falls back to 0
            }
            // getSeriesCategory queries the provider by row id, so a parameter that failed to
            // parse looks up id 0.
            SeriesCategory category = getSeriesCategory(categoryId);
            // Only an exact string match of the category's seriesCategoryId against this fixed id
            // selects the timestamp ordering.
            if (category != null && "b0ba1bd1-de0f-485f-b968-b9146328e96e".equals(category.seriesCategoryId)) {
                sortType = 2;
            } else {
                sortType = 1;
            }
        } else {
            sortType = 1;
        }

        ArrayList<Series> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sortOrder;
            if (sortType == 2) {
                sortOrder = "series_to_series_category.timestamp DESC";
            } else {
                // May be null; the query below then orders by series._id.
                sortOrder = Series.getSearchSortOrder(context, uri);
            }
            int offset = 0;
            int count;
            // rows are read in pages of 1500
            do {
                // LIMIT and OFFSET are appended to the sort text, so the third page with the
                // default order is requested as "series._id LIMIT 1500 OFFSET 3000".
                cursor = contentResolver.query(uri,
                        new String[]{"_id", "series_id", "categories", "page", "source_id", "title",
                                "description", "genres", "country", "release_year", "background_image", "image",
                                "directors", "actors", "review_rating", "trailer", "url", "last_modified", "tmdb_id",
                                "watched", "last_updated"}, null, null,
                        new StringBuilder().append(sortOrder != null ? sortOrder : "series._id").append(" LIMIT ")
                                .append(1500).append(" OFFSET ").append(offset).toString());
                count = 0;
                // count is reset per page and counts the rows of this page only; it drives both
                // the offset and the loop test.
                while (cursor != null && cursor.moveToNext()) {
                    count++;
                    Long id = cursor.getLong(0);
                    String seriesId = cursor.getString(1);
                    String categoriesValue = cursor.getString(2);
                    // Comma-separated columns become arrays by a plain split. A null column stays
                    // null rather than becoming an empty array, and genres, directors and actors
                    // are handled the same way.
                    String[] categories = categoriesValue != null ? categoriesValue.split(",") : null;
                    // Nullable numeric columns are checked with isNull, so a missing value becomes
                    // null instead of 0.
                    Integer page = !cursor.isNull(3) ? Integer.valueOf(cursor.getInt(3)) : null;
                    Long sourceId = cursor.getLong(4);
                    String title = cursor.getString(5);
                    String description = cursor.getString(6);
                    String genresValue = cursor.getString(7);
                    String[] genres = genresValue != null ? genresValue.split(",") : null;
                    String country = cursor.getString(8);
                    String releaseYear = cursor.getString(9);
                    String backgroundImage = cursor.getString(10);
                    String image = cursor.getString(11);
                    String directorsValue = cursor.getString(12);
                    String[] directors = directorsValue != null ? directorsValue.split(",") : null;
                    String actorsValue = cursor.getString(13);
                    String[] actors = actorsValue != null ? actorsValue.split(",") : null;
                    String reviewRating = cursor.getString(14);
                    String trailer = cursor.getString(15);
                    String url = cursor.getString(16);
                    Long lastModified = !cursor.isNull(17) ? Long.valueOf(cursor.getLong(17)) : null;
                    Integer tmdbId = !cursor.isNull(18) ? Integer.valueOf(cursor.getInt(18)) : null;
                    // watched is true only when the stored integer is exactly 1; any other number
                    // is false, and a null column stays null.
                    Boolean watched = !cursor.isNull(19) ? Boolean.valueOf(cursor.getInt(19) == 1) : null;
                    Long lastUpdated = !cursor.isNull(20) ? Long.valueOf(cursor.getLong(20)) : null;
                    list.add(new Series(id, seriesId, categories, page, sourceId, title, description, genres, country,
                            releaseYear, backgroundImage, image, directors, actors, reviewRating, trailer, url,
                            lastModified, tmdbId, watched, lastUpdated));
                }
                // The loop ends after the first page with fewer than 1500 rows. With 3200 rows the
                // pages hold 1500, 1500 and 200. With exactly 3000, a third query returns 0 rows
                // and ends it.
                offset += count;
                if (cursor != null) {
                    // The page cursor is closed and set to null here, so the finally block closes
                    // a cursor only when an exception left one open.
                    cursor.close();
                    cursor = null;
                }
            } while (count > 0 && count == 1500);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Goes through querySeries, so a single row is fetched with the same paging and sort choice as
     * a list.
     */
    public final Series getSeries(long id) {
        return getSeriesByUri(ContentUris.withAppendedId(SeriesContract.seriesUri, id));
    }

    /**
     * Non-forced: queries only when seriesCategoryCache is empty, then returns a copy of the whole
     * cache.
     */
    public final ArrayList<SeriesCategory> getAllSeriesCategories() {
        this.loadSeriesCategories(false, SeriesCategoryContract.seriesCategoryUri);
        return new ArrayList<>(seriesCategoryCache.values());
    }

    /**
     * A forced load on the given URI, but it returns the entire cache after the load, not only
     * this URI's rows. A URI the matcher does not report as 61 rebuilds the cache from its rows,
     * so a filtered URI leaves just those rows cached and reports the rest as removed.
     */
    public final ArrayList<SeriesCategory> getSeriesCategories(Uri uri) {
        this.loadSeriesCategories(true, uri);
        return new ArrayList<>(seriesCategoryCache.values());
    }

    /**
     * Queries the provider directly by row id and neither reads nor changes seriesCategoryCache.
     */
    public final SeriesCategory getSeriesCategory(long id) {
        ArrayList<SeriesCategory> list = SeriesCategory.queryCategories(context,
                ContentUris.withAppendedId(SeriesCategoryContract.seriesCategoryUri, id),
                contentResolver);
        if (!list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Adds optional source_id and source_category_id parameters to the series category URI. A null
     * argument leaves that filter out, so two nulls return the first category of the unfiltered
     * query, or null when there is none.
     */
    public final SeriesCategory findSeriesCategory(Integer sourceId, String categoryId) {
        Uri.Builder builder = SeriesCategoryContract.seriesCategoryUri.buildUpon();
        if (sourceId != null) {
            builder.appendQueryParameter("source_id", String.valueOf(sourceId));
        }

        if (categoryId != null) {
            builder.appendQueryParameter("source_category_id", categoryId);
        }

        ArrayList<SeriesCategory> list = SeriesCategory.queryCategories(context,
                builder.build(), contentResolver);
        if (!list.isEmpty())
            return list.get(0);
        else
            return null;
    }

    /**
     * Counts rows by walking a cursor over the _id column only, with no selection or sort. A null
     * cursor gives 0.
     */
    public final int countEntries(Uri uri) {
        int count = 0;
        String sort = null;

        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(uri,
                    new String[]{"_id"},
                    null, null, sort);
            while (cursor != null && cursor.moveToNext()) {
                ++count;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Forces loadEpisodes on this URI, which updates or removes the cached entry for a single-item
     * URI and notifies episode listeners, then returns the first row or null.
     */
    public final Episode getEpisode(Uri uri) {
        ArrayList<Episode> list = loadEpisodes(true, uri);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Loads one series' episodes through the by-series URI with the series id appended, and
     * returns a copy of the cache rather than the rows loadEpisodes returned.
     */
    public final ArrayList<Episode> loadEpisodesForSeries(boolean forceRefresh, long seriesId) {
        Uri seriesUri = ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeBySeriesUri, seriesId);
        // A reload is forced when asked for, or when the cache holds another URI's episodes.
        // Asking for series 5 twice reuses the cache the second time, while asking for 5 and then
        // 7 reloads. An empty cache is queried in any case.
        this.loadEpisodes(forceRefresh || !seriesUri.equals(episodeCacheUri), seriesUri);
        return new ArrayList<>(episodeCache.values());
    }

    /**
     * Reads only the id, source id and raw categories text of each row into SeriesLinks; the
     * categories text is not split here.
     */
    public final ArrayList<Series.SeriesLinks> querySeriesInfo(Uri uri) {
        ArrayList<Series.SeriesLinks> list = new ArrayList<Series.SeriesLinks>();
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(uri, new String[]{"_id", "source_id", "categories"},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Series.SeriesLinks seriesLinks = new Series.SeriesLinks(cursor.getLong(0), cursor.getLong(1), cursor.getString(2));
                list.add(seriesLinks);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the first series of the URI or null, through the full paged querySeries path.
     */
    public final Series getSeriesByUri(Uri uri) {
        ArrayList<Series> list = querySeries(uri);
        if (!list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Reads series-to-category link rows with no cache. Every column is nullable and becomes null
     * when absent.
     */
    public final ArrayList<WatchPosition> querySeriesCategoryLinks(Uri uri) {
        ArrayList<WatchPosition> list = new ArrayList<WatchPosition>();
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(uri, new String[]{"series_category_id", "series_id", "page", "sort", "timestamp"},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Long id = cursor.isNull(0) ? null : cursor.getLong(0);
                Long seriesId = cursor.isNull(1) ? null : cursor.getLong(1);
                Integer page = cursor.isNull(2) ? null : cursor.getInt(2);
                Integer sort = cursor.isNull(3) ? null : cursor.getInt(3);
                Long timestamp = cursor.isNull(4) ? null : cursor.getLong(4);
                WatchPosition seriesToSeriesCategory = new WatchPosition(id, seriesId, page, sort, timestamp);
                list.add(seriesToSeriesCategory);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * refreshTimers queries only when timerCache is empty. The copy follows the cache order, which
     * is sorted after a full load.
     */
    public final ArrayList<RecordingTimer> getAllTimers() {
        this.refreshTimers();
        return new ArrayList<>(timerCache.values());
    }

    /**
     * Keeps cached timers whose sourceId and scheduleId equal the arguments, skipping any timer
     * whose own value is null. With isActive true, only timers whose isActive is 1 are kept.
     */
    public final ArrayList<RecordingTimer> findTimers(Long sourceId, String scheduleId, boolean isActive) {
        this.refreshTimers();
        ArrayList<RecordingTimer> list = new ArrayList<RecordingTimer>();

        for (RecordingTimer value : timerCache.values()) {
            if (value.sourceId != null && value.sourceId.equals(sourceId)) {
                if (value.scheduleId != null && value.scheduleId.equals(scheduleId)) {
                    if (!isActive || value.isActive.intValue() == 1) list.add(value);
                }
            }
        }

        return list;
    }

    /**
     * Queries the platform watch-next table on every call with no selection and no cache, then
     * keeps the rows whose type equals programType. A row with a null type never matches.
     */
    public final ArrayList<WatchNextProgram> getWatchNextPrograms(int programType) {
        ArrayList<WatchNextProgram> programs = new ArrayList<>();
        Uri watchNextUri = android.media.tv.TvContract.WatchNextPrograms.CONTENT_URI;
        ArrayList<WatchNextProgram> temp = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(watchNextUri,
                    new String[]{"_id", "package_name", "type", "watch_next_type", "season_display_number",
                            "episode_display_number", "title", "short_description", "last_engagement_time_utc_millis",
                            "last_playback_position_millis", "duration_millis", "poster_art_uri", "poster_art_aspect_ratio",
                            "internal_provider_id", "intent_uri", "internal_provider_flag1", "internal_provider_flag2",
                            "browsable"}, null, null, null);
            // Nullable numeric columns are checked with isNull, so missing times, durations, flags
            // and the browsable value stay null.
            while (cursor != null && cursor.moveToNext()) {
                Long id = cursor.getLong(0);
                String packageName = cursor.getString(1);
                Integer type = !cursor.isNull(2) ? Integer.valueOf(cursor.getInt(2)) : null;
                Integer watchNextType = !cursor.isNull(3) ? Integer.valueOf(cursor.getInt(3)) : null;
                String seasonDisplayNumber = cursor.getString(4);
                String episodeDisplayNumber = cursor.getString(5);
                String title = cursor.getString(6);
                String shortDescription = cursor.getString(7);
                Long lastEngagementTime = !cursor.isNull(8) ? Long.valueOf(cursor.getLong(8)) : null;
                Long lastPlaybackPosition = !cursor.isNull(9) ? Long.valueOf(cursor.getLong(9)) : null;
                Long duration = !cursor.isNull(10) ? Long.valueOf(cursor.getLong(10)) : null;
                String posterArt = cursor.getString(11);
                // Empty or null text gives a null Uri instead of parsing an empty string; the
                // intent column is handled the same way.
                Uri posterArtUri = !TextUtils.isEmpty(posterArt) ? Uri.parse(posterArt) : null;
                Integer posterArtAspectRatio = !cursor.isNull(12) ? Integer.valueOf(cursor.getInt(12)) : null;
                String internalProviderId = cursor.getString(13);
                String intent = cursor.getString(14);
                Uri intentUri = !TextUtils.isEmpty(intent) ? Uri.parse(intent) : null;
                Long providerFlag1 = !cursor.isNull(15) ? Long.valueOf(cursor.getLong(15)) : null;
                Long providerFlag2 = !cursor.isNull(16) ? Long.valueOf(cursor.getLong(16)) : null;
                Integer browsable = !cursor.isNull(17) ? Integer.valueOf(cursor.getInt(17)) : null;
                temp.add(new WatchNextProgram(id, packageName, type, watchNextType, seasonDisplayNumber,
                        episodeDisplayNumber, title, shortDescription, lastEngagementTime, lastPlaybackPosition,
                        duration, posterArtUri, posterArtAspectRatio, internalProviderId, intentUri, providerFlag1,
                        providerFlag2, browsable));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Filtering runs in memory after the cursor is closed, so every row of the table is read
        // before the type test.
        for (WatchNextProgram program : temp) {
            if (Objects.equals(program.type, programType)) programs.add(program);
        }

        return programs;
    }

    /**
     * Unlike the other loads, the cache test is on null rather than on size. Rows come from
     * CategoryDao.queryCategories and are compared against channelCache, and the fresh list is
     * returned, not the cache.
     */
    public final ArrayList<ChannelEntry> loadChannels(boolean forceRefresh, Uri uri) {
        if (channelCache != null && !forceRefresh)
            return (new ArrayList<>(channelCache.values()));
        else {
            ArrayList<ChannelEntry> list = CategoryDao.queryCategories(context, uri, this.contentResolver);
            ArrayList<ChannelEntry> addedList = new ArrayList<>();
            ArrayList<ChannelEntry> updatedList = new ArrayList<>();
            ArrayList<ChannelEntry> removedList = new ArrayList<>();

            // Created on first load; from then on a non-forced call returns its contents even when
            // it is empty.
            if (channelCache == null) channelCache = new HashMap<>();

            // The query string is dropped before the tests below, so the channel collection URI
            // with parameters still takes the full-rebuild branch.
            Uri baseUri = uri.buildUpon().clearQuery().build();

            // Any URI other than the channel collection or a path containing "/filter" is treated
            // as a single item whose id is its last path segment. parseId throws
            // NumberFormatException when that segment is not a number.
            if (!baseUri.equals(UriHelper.CHANNELS_URI) && !baseUri.toString().contains("/filter")) {
                long id = ContentUris.parseId(baseUri);
                if (list.isEmpty()) {
                    ChannelEntry removedChannel = channelCache.remove(id);
                    if (removedChannel != null) removedList.add(removedChannel);
                } else {
                    // Every returned row is stored under the URI's id, not under channel.id. For a
                    // new id, the first row is counted as added and any further rows as updated,
                    // because the key then exists.
                    for (ChannelEntry channel : list) {
                        if (channelCache.put(id, channel) == null) addedList.add(channel);
                        else updatedList.add(channel);
                    }
                }
            } else {
                // Full rebuild. The old cache is copied, then cleared and refilled. Each row found
                // in the copy is taken out of it and counted as updated, the others as added, and
                // whatever is left in the copy was not returned and is reported as removed.
                // Example: cache {1,2} and rows {2,3} give added [3], updated [2], removed [1].
                Map<Long, ChannelEntry> removed = new HashMap<>(channelCache);
                channelCache.clear();
                for (ChannelEntry channel : list) {
                    channelCache.put(channel.id, channel);

                    if (removed.remove(channel.id) == null)
                        addedList.add(channel);
                    else
                        updatedList.add(channel);
                }

                removedList = new ArrayList<>(removed.values());
            }

            // Listeners are called in the order added, updated, removed, each with one array, and
            // only for non-empty lists.
            if (!addedList.isEmpty()) {
                for (Iterator<ChannelListener> channelListeners = this.channelListeners.iterator(); channelListeners.hasNext(); ) {
                    ChannelListener listener = channelListeners.next();
                    listener.onChannelsAdded(addedList.toArray(new ChannelEntry[addedList.size()]));
                }
            }

            if (!updatedList.isEmpty()) {
                for (Iterator<ChannelListener> channelListeners = this.channelListeners.iterator(); channelListeners.hasNext(); ) {
                    ChannelListener listener = channelListeners.next();
                    listener.onChannelsUpdated(updatedList.toArray(new ChannelEntry[updatedList.size()]));
                }
            }

            if (!removedList.isEmpty()) {
                for (Iterator<ChannelListener> channelListeners = this.channelListeners.iterator(); channelListeners.hasNext(); ) {
                    ChannelListener listener = channelListeners.next();
                    listener.onChannelsRemoved(removedList.toArray(new ChannelEntry[removedList.size()]));
                }
            }

            // Returns the rows just read, so getChannel sees the provider's answer even when
            // nothing changed in the cache.
            return list;
        }
    }

    /**
     * Follows the same diff as loadChannels, but an empty cache is always queried again. The
     * single-item case is chosen when DbContentProvider.uriMatcher returns 41 for the URI.
     */
    public final ArrayList<MovieCategory> loadChannelCategories(boolean forceRefresh, Uri uri) {
        if (this.channelCategoryCache.size() != 0 && !forceRefresh) {
            return new ArrayList<>(channelCategoryCache.values());
        } else {
            ArrayList<MovieCategory> list = MovieCategory.queryCategories(context, uri, contentResolver);
            ArrayList<MovieCategory> addedList = new ArrayList<MovieCategory>();
            ArrayList<MovieCategory> updatedList = new ArrayList<>();
            ArrayList<MovieCategory> removedList = new ArrayList<MovieCategory>();

            if (DbContentProvider.uriMatcher.match(uri) == 41) {
                // The key comes from the URI, and each returned row is stored under it. No rows
                // for a cached id removes that entry.
                long id = ContentUris.parseId(uri);
                if (list.isEmpty()) {
                    MovieCategory removedEntry = this.channelCategoryCache.remove(id);
                    if (removedEntry != null) {
                        removedList.add(removedEntry);
                    }
                } else {
                    for (MovieCategory entry : list) {
                        MovieCategory entry1 = this.channelCategoryCache.put(id, entry);
                        if (entry1 == null) {
                            addedList.add(entry);
                        } else {
                            updatedList.add(entry);
                        }
                    }
                }
            } else {
                // Full rebuild keyed by rowId. Old entries that are not returned again are
                // reported as removed.
                Map<Long, MovieCategory> removed = new HashMap<>(this.channelCategoryCache);
                this.channelCategoryCache.clear();
                for (MovieCategory entry : list) {
                    this.channelCategoryCache.put(entry.rowId, entry);
                    if (removed.remove(entry.rowId) == null) {
                        addedList.add(entry);
                    } else {
                        updatedList.add(entry);
                    }
                }

                removedList = new ArrayList<>(removed.values());
            }

            if (!addedList.isEmpty()) {
                for (ChannelCategoryListener listener : this.channelCategoryListeners) {
                    listener.onChannelCategoriesAdded(addedList.toArray(new MovieCategory[addedList.size()]));
                }
            }

            if (!updatedList.isEmpty()) {
                for (ChannelCategoryListener listener : channelCategoryListeners) {
                    listener.onChannelCategoriesUpdated(updatedList.toArray(new MovieCategory[updatedList.size()]));
                }
            }

            if (!removedList.isEmpty()) {
                for (ChannelCategoryListener listener : channelCategoryListeners) {
                    listener.onChannelCategoriesRemoved(removedList.toArray(new MovieCategory[removedList.size()]));
                }
            }

            // Returns the rows read from the provider, not the cache.
            return list;
        }
    }

    /**
     * Queries the platform preview program table only while previewProgramCache is empty. With a
     * filled cache it returns without touching the provider or any listener.
     */
    public final void loadPreviewPrograms() {
        Uri previewProgramUri = android.media.tv.TvContract.PreviewPrograms.CONTENT_URI;
        if (previewProgramCache.size() != 0) {
            new ArrayList<>(previewProgramCache.values());
        } else {
            ArrayList<ChannelProgram> list = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(previewProgramUri,
                        new String[]{"_id", "package_name", "channel_id", "type", "title", "short_description",
                                "poster_art_uri", "poster_art_aspect_ratio", "internal_provider_id", "weight", "intent_uri",
                                "internal_provider_flag1", "preview_video_uri"}, null, null, null);
                // Unlike the watch-next reader, these columns are read with plain getters and no
                // isNull checks.
                while (cursor != null && cursor.moveToNext()) {
                    Long id = cursor.getLong(0);
                    String packageName = cursor.getString(1);
                    Long channelId = cursor.getLong(2);
                    Integer type = cursor.getInt(3);
                    String title = cursor.getString(4);
                    String shortDescription = cursor.getString(5);
                    String posterArt = cursor.getString(6);
                    Uri posterArtUri = !TextUtils.isEmpty(posterArt) ? Uri.parse(posterArt) : null;
                    Integer posterArtAspectRatio = cursor.getInt(7);
                    String internalProviderId = cursor.getString(8);
                    Long weight = cursor.getLong(9);
                    String intent = cursor.getString(10);
                    Uri intentUri = !TextUtils.isEmpty(intent) ? Uri.parse(intent) : null;
                    Long providerFlag1 = cursor.getLong(11);
                    String previewVideoUri = cursor.getString(12);
                    list.add(new ChannelProgram(id, packageName, channelId, type, title, shortDescription,
                            posterArtUri, posterArtAspectRatio, internalProviderId, weight, intentUri, providerFlag1,
                            previewVideoUri));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArrayList<ChannelProgram> addedList = new ArrayList<>();
            ArrayList<ChannelProgram> updatedList = new ArrayList<>();
            ArrayList<ChannelProgram> removedList = new ArrayList<>();
            // The URI compared here is the fixed preview content URI assigned above, so the result
            // replaces the whole cache with the usual added, updated and removed diff.
            if (previewProgramUri.equals(TvContract.PreviewPrograms.CONTENT_URI)) {
                Map<Long, ChannelProgram> removed = new HashMap<>(this.previewProgramCache);
                this.previewProgramCache.clear();
                for (ChannelProgram program : list) {
                    previewProgramCache.put(program.rowId, program);
                    if (removed.remove(program.rowId) == null) {
                        addedList.add(program);
                    } else {
                        updatedList.add(program);
                    }
                }
                removedList = new ArrayList<>(removed.values());
            } else {
                long id = ContentUris.parseId(previewProgramUri);
                if (list.isEmpty()) {
                    ChannelProgram removedProgram = this.previewProgramCache.remove(id);
                    if (removedProgram != null) {
                        removedList.add(removedProgram);
                    }
                } else {
                    for (ChannelProgram program : list) {
                        ChannelProgram program1 = this.previewProgramCache.put(id, program);
                        if (program1 == null) {
                            addedList.add(program);
                        } else {
                            updatedList.add(program);
                        }
                    }
                }
            }
            // Preview listeners are told only that programs were added or updated, not which ones.
            if (!addedList.isEmpty()) {
                for (PreviewProgramListener listener : previewProgramListeners) {
                    ChannelProgram[] programs = addedList.toArray(new ChannelProgram[addedList.size()]);
                    listener.onPreviewProgramsAdded();
                }
            }
            if (!updatedList.isEmpty()) {
                for (PreviewProgramListener listener : previewProgramListeners) {
                    ChannelProgram[] programs = updatedList.toArray(new ChannelProgram[updatedList.size()]);
                    listener.onPreviewProgramsUpdated();
                }
            }
            // Removals go through notifyPreviewProgramsRemoved, the same path deletePreviewProgram
            // uses.
            if (!removedList.isEmpty()) {
                notifyPreviewProgramsRemoved(removedList);
            }
        }
    }

    /**
     * Reads recordings for the URI, filtered by sourceId and title when they are given and ordered
     * by start_time, then compares them with programCache. A non-forced call returns the cache
     * whenever it is non-empty.
     */
    public final ArrayList<ChannelItem> loadPrograms(Uri uri, Integer sourceId, String title, boolean forceRefresh) {
        if (!this.programCache.isEmpty() && !forceRefresh) {
            return new ArrayList<>(programCache.values());
        } else {
            ArrayList<ChannelItem> programs = new ArrayList<>();
            Cursor cursor = null;
            try {
                // selection starts empty, and an empty string is passed to the query when neither
                // filter is set.
                String selection = "";
                if (sourceId != null) {
                    // sourceId is an Integer, so it is written into the selection as plain digits.
                    selection = "source_id = " + sourceId;
                }
                if (!TextUtils.isEmpty(title)) {
                    if (!selection.isEmpty()) {
                        selection = selection.concat(" AND ");
                    }
                    // The title is wrapped in % wildcards and quoted by
                    // DatabaseUtils.sqlEscapeString, which doubles quotes inside it. With sourceId
                    // 3 and title news, the selection becomes: source_id = 3 AND title like
                    // '%news%'.
                    String titleFilter = "title like " + DatabaseUtils.sqlEscapeString("%" + title + "%");
                    selection = selection + titleFilter;
                }
                cursor = contentResolver.query(uri,
                        new String[]{"_id", "recording_id", "source_id", "channel_id", "title", "episode_title", "url",
                                "start_time", "end_time", "duration", "description", "image", "genres", "content_rating", "season",
                                "episode", "schedule_id", "added", "watched_time", "playback_position"}, selection, null, "start_time");
                while (cursor != null && cursor.moveToNext()) {
                    // Each row is copied into a RecordingMapper.RecordingBuilder by column index.
                    // The builder field a value reaches is set by the index used on each line, not
                    // by the projection's column name at that position.
                    ChannelItem.ChannelItemBuilder builder = new RecordingMapper.RecordingBuilder();
                    builder.rowId = cursor.getLong(0);
                    builder.title = cursor.getString(1);
                    builder.programId = cursor.getLong(2);
                    builder.sequenceNumber = cursor.getLong(3);
                    builder.description = cursor.getString(4);
                    builder.thumbnailUri = cursor.getString(5);
                    builder.posterArtUri = cursor.getString(6);
                    builder.sortKey = cursor.getLong(7);
                    builder.lastPlaybackPosition = cursor.getLong(8);
                    builder.startTime = cursor.getLong(9);
                    builder.country = cursor.getString(10);
                    builder.contentRating = cursor.getString(10);
                    builder.releaseYear = cursor.getString(11);
                    // Column 12 is decoded with TvContract.Programs.Genres.decode twice, once into
                    // cast and once into directors; a null column leaves both null.
                    String genres = cursor.getString(12);
                    if (genres != null) {
                        builder.cast = TvContract.Programs.Genres.decode(genres);
                    } else {
                        builder.cast = null;
                    }
                    String canonicalGenres = cursor.getString(12);
                    if (canonicalGenres != null) {
                        builder.directors = TvContract.Programs.Genres.decode(canonicalGenres);
                    } else {
                        builder.directors = null;
                    }
                    builder.previewVideoUri = cursor.getString(13);
                    // setEndTime and setReleaseTime return the builder, so the chain keeps working
                    // on the same object.
                    ChannelItem.ChannelItemBuilder episodeBuilder = builder.setEndTime(cursor.getLong(14)).setReleaseTime(cursor.getLong(15));
                    // In the add below, a positive column 17 gains TimeUnit.DAYS.toMillis(1),
                    // which is 86400000 ms, so 1000 becomes 86401000, while 0 or a negative value
                    // is kept as it is.
                    episodeBuilder.intentUri = cursor.getString(16);
                    // a set "added" time is moved one day ahead
                    programs.add(episodeBuilder.setDurationMillis(Long.valueOf(cursor.getLong(17) > 0L
                                    ? cursor.getLong(17) + TimeUnit.DAYS.toMillis(1L) : cursor.getLong(17)))
                            .setInternalProviderFlag(Long.valueOf(cursor.getLong(18)))
                            .setWeight(Long.valueOf(cursor.getLong(19)))
                            .build());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArrayList<ChannelItem> addedList = new ArrayList<>();
            ArrayList<ChannelItem> updatedList = new ArrayList<>();
            ArrayList<ChannelItem> removedList = new ArrayList<>();

            // Only UriHelper.SETTINGS_URI rebuilds the whole cache; refreshPrograms and
            // registerObservers load through that URI.
            if (uri.equals(UriHelper.SETTINGS_URI)) {
                Map<Long, ChannelItem> removed = new HashMap<>(programCache);
                programCache.clear();
                for (ChannelItem program : programs) {
                    ChannelItem programNew = programCache.put(program.rowId, program);
                    if (removed.remove(program.rowId) == null) {
                        addedList.add(program);
                    } else {
                        updatedList.add(program);
                    }
                }
                removedList = new ArrayList<>(removed.values());
            } else {
                // Any other URI is read as a single item. Its last segment is the cache key, and
                // no rows means that id is removed.
                long id = ContentUris.parseId(uri);
                if (programs.isEmpty()) {
                    ChannelItem removedProgram = programCache.remove(id);
                    if (removedProgram != null) {
                        removedList.add(removedProgram);
                    }
                } else {
                    // Each row is put under the URI's id, so for a new id the first row is added
                    // and any further rows count as updated.
                    for (ChannelItem program : programs) {
                        ChannelItem programNew = programCache.put(id, program);
                        if (programNew == null) {
                            addedList.add(program);
                        } else {
                            updatedList.add(program);
                        }
                    }
                }
            }

            if (!addedList.isEmpty()) {
                for (ProgramListener listener : programListeners) {
                    listener.onProgramsAdded(addedList.toArray(new ChannelItem[addedList.size()]));
                }
            }

            if (!updatedList.isEmpty()) {
                for (ProgramListener listener : programListeners) {
                    listener.onProgramsUpdated(updatedList.toArray(new ChannelItem[updatedList.size()]));
                }
            }

            if (!removedList.isEmpty()) {
                // Removals go through notifyProgramsRemoved, which every program listener
                // receives.
                notifyProgramsRemoved(removedList);
            }
            // Returns the rows just read, in start_time order.
            return programs;
        }
    }

    /**
     * A non-forced full load: the provider is queried only when programCache is empty.
     */
    public final void refreshPrograms() {
        loadPrograms(UriHelper.SETTINGS_URI, null, null, false);
    }

    /**
     * Loads schedules and compares them with scheduleCache. Only ScheduleContract.scheduleUri
     * rebuilds the whole cache, and any other URI is treated as one id.
     */
    public final ArrayList<RecordingSchedule> loadSchedules(boolean forceRefresh, Uri uri) {
        if (this.scheduleCache.size() != 0 && !forceRefresh) {
            return new ArrayList<>(scheduleCache.values());
        } else {
            ArrayList<RecordingSchedule> schedules = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri,
                        new String[]{"_id", "schedule_id", "channel_id", "source_id", "title", "description", "start_time",
                                "duration", "pre_margin", "post_margin", "weekday_mask", "genres", "thumbnail_uri",
                                "content_rating", "start_from_season", "start_from_episode"}, null, null, null);
                // channel_id, times, margins, the weekday mask and the season and episode starts
                // are checked with isNull; source_id is read as a plain long.
                while (cursor != null && cursor.moveToNext()) {
                    Long id = cursor.getLong(0);
                    String scheduleId = cursor.getString(1);
                    Long channelId = !cursor.isNull(2) ? Long.valueOf(cursor.getLong(2)) : null;
                    Long sourceId = cursor.getLong(3);
                    String title = cursor.getString(4);
                    String description = cursor.getString(5);
                    Long startTime = !cursor.isNull(6) ? Long.valueOf(cursor.getLong(6)) : null;
                    Long duration = !cursor.isNull(7) ? Long.valueOf(cursor.getLong(7)) : null;
                    Integer preMargin = !cursor.isNull(8) ? Integer.valueOf(cursor.getInt(8)) : null;
                    Integer postMargin = !cursor.isNull(9) ? Integer.valueOf(cursor.getInt(9)) : null;
                    Integer weekdayMask = !cursor.isNull(10) ? Integer.valueOf(cursor.getInt(10)) : null;
                    String genresValue = cursor.getString(11);
                    // genres is decoded with the platform's Genres.decode here, rather than split
                    // on commas as in the movie and series readers.
                    String[] genres = genresValue != null ? TvContract.Programs.Genres.decode(genresValue) : null;
                    String thumbnailUri = cursor.getString(12);
                    String contentRating = cursor.getString(13);
                    Integer startFromSeason = !cursor.isNull(14) ? Integer.valueOf(cursor.getInt(14)) : null;
                    Integer startFromEpisode = !cursor.isNull(15) ? Integer.valueOf(cursor.getInt(15)) : null;
                    schedules.add(new RecordingSchedule(id, scheduleId, channelId, sourceId, title, description,
                            startTime, duration, preMargin, postMargin, weekdayMask, genres, thumbnailUri,
                            contentRating, startFromSeason, startFromEpisode));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            ArrayList<RecordingSchedule> mAddedList = new ArrayList<>();
            ArrayList<RecordingSchedule> updatedList = new ArrayList<>();
            ArrayList<RecordingSchedule> removedList = new ArrayList<>();
            if (uri.equals(ScheduleContract.scheduleUri)) {
                Map<Long, RecordingSchedule> removed = new HashMap<>(this.scheduleCache);
                this.scheduleCache.clear();
                for (RecordingSchedule schedule : schedules) {
                    RecordingSchedule schedule1 = this.scheduleCache.put(schedule.id, schedule);
                    if (removed.remove(schedule.id) == null) {
                        mAddedList.add(schedule);
                    } else {
                        updatedList.add(schedule);
                    }
                }
                removedList = new ArrayList<>(removed.values());
            } else {
                // An empty result for a single-schedule URI removes that id, so getSchedule on a
                // deleted schedule both returns null and notifies onSchedulesRemoved.
                long id = ContentUris.parseId(uri);
                if (schedules.isEmpty()) {
                    RecordingSchedule removedSchedule = this.scheduleCache.remove(id);
                    if (removedSchedule != null) {
                        removedList.add(removedSchedule);
                    }
                } else {
                    for (RecordingSchedule schedule : schedules) {
                        RecordingSchedule schedule1 = this.scheduleCache.put(id, schedule);
                        if (schedule1 == null) {
                            mAddedList.add(schedule);
                        } else {
                            updatedList.add(schedule);
                        }
                    }
                }
            }
            // Each non-empty list goes to every schedule listener as one array, in the order
            // added, updated, removed.
            if (!mAddedList.isEmpty()) {
                for (ScheduleListener listener : scheduleListeners) {
                    listener.onSchedulesAdded(mAddedList.toArray(new RecordingSchedule[mAddedList.size()]));
                }
            }

            if (!updatedList.isEmpty()) {
                for (ScheduleListener listener : scheduleListeners) {
                    listener.onSchedulesUpdated(updatedList.toArray(new RecordingSchedule[updatedList.size()]));
                }
            }

            if (!removedList.isEmpty()) {
                for (ScheduleListener listener : scheduleListeners) {
                    listener.onSchedulesRemoved(removedList.toArray(new RecordingSchedule[removedList.size()]));
                }
            }
            // Returns the rows just read; getSchedule takes the first of them.
            return schedules;
        }
    }

    /**
     * Adding a listener starts no load; it hears only later changes.
     */
    public final void addProgramListener(ProgramListener listener) {
        this.programListeners.add(listener);
    }

    /**
     * The series category counterpart of loadChannelCategories. Matcher code 61 marks a
     * single-item URI, and full rebuilds key the cache by entry.id.
     */
    public final ArrayList<SeriesCategory> loadSeriesCategories(boolean forceRefresh, Uri uri) {
        if (this.seriesCategoryCache.size() != 0 && !forceRefresh) {
            return new ArrayList<>(seriesCategoryCache.values());
        } else {
            ArrayList<SeriesCategory> list = SeriesCategory.queryCategories(context, uri, contentResolver);
            ArrayList<SeriesCategory> addedList = new ArrayList<>();
            ArrayList<SeriesCategory> updatedList = new ArrayList<>();
            ArrayList<SeriesCategory> removedList = new ArrayList<>();
            if (DbContentProvider.uriMatcher.match(uri) == 61) {
                long id = ContentUris.parseId(uri);
                if (list.isEmpty()) {
                    SeriesCategory removedEntry = this.seriesCategoryCache.remove(id);
                    if (removedEntry != null) {
                        removedList.add(removedEntry);
                    }
                }
                else {
                    for (SeriesCategory entry : list) {
                        SeriesCategory entry1 = this.seriesCategoryCache.put(id, entry);
                        if (entry1 == null) {
                            addedList.add(entry);
                        }
                        else {
                            updatedList.add(entry);
                        }
                    }
                }

            }
            else {
                // Full rebuild: entries found in the old copy count as updated, new ones as added,
                // and those left in the copy as removed.
                Map<Long, SeriesCategory> removed = new HashMap<>(this.seriesCategoryCache);
                this.seriesCategoryCache.clear();
                for (SeriesCategory entry : list) {
                    this.seriesCategoryCache.put(entry.id, entry);
                    if (removed.remove(entry.id) == null) {
                        addedList.add(entry);
                        continue;
                    }
                    updatedList.add(entry);
                }
                removedList = new ArrayList<>(removed.values());
            }
            if (!addedList.isEmpty()) {
                for (SeriesCategoryListener listener : seriesCategoryListeners) {
                    listener.onSeriesCategoriesAdded(addedList.toArray(new SeriesCategory[addedList.size()]));
                }
            }
            if (!updatedList.isEmpty()) {
                for (SeriesCategoryListener listener : seriesCategoryListeners) {
                    listener.onSeriesCategoriesUpdated(updatedList.toArray(new SeriesCategory[updatedList.size()]));
                }
            }
            if (!removedList.isEmpty()) {
                for (SeriesCategoryListener listener : seriesCategoryListeners) {
                    listener.onSeriesCategoriesRemoved(removedList.toArray(new SeriesCategory[removedList.size()]));
                }
            }
            return list;
        }
    }

    /**
     * Inserts the values built by RecordingSchedule.toContentValues. scheduleCache is left as it
     * is here, so it shows the new schedule only after a later load, such as one started by
     * scheduleObserver.
     */
    public final void insertSchedule(RecordingSchedule schedule) {
        ContentValues contentValues = RecordingSchedule.toContentValues(schedule);
        Uri uri = this.contentResolver.insert(ScheduleContract.scheduleUri, contentValues);
        if (uri != null) {
            String path = uri.getLastPathSegment();
        }
    }

    /**
     * Reads episodes in pages of 1500 ordered by _id, then compares them with episodeCache. A
     * non-forced call returns the cache whenever it is non-empty, whatever URI filled it.
     */
    public final ArrayList<Episode> loadEpisodes(boolean forceRefresh, Uri uri) {
        if (this.episodeCache.size() != 0 && !forceRefresh) {
            return new ArrayList<>(episodeCache.values());
        } else {
            ArrayList<Episode> episodeList = new ArrayList<>();
            Cursor cursor = null;
            int count = 0;
            int offset = 0;
            // rows are read in pages of 1500
            do {
                // The try/finally sits inside the loop, so a failing page query still closes that
                // page's cursor before the exception leaves the method.
                try {
                    // The sort text is "_id LIMIT 1500 OFFSET n"; for example, the second page
                    // uses OFFSET 1500.
                    cursor = contentResolver.query(uri, new String[]{"_id", "series_episode_id", "series_id", "season", "episode_num", "title", "description", "runtime", "release_date", "review_rating", "image", "url", "flags", "tmdb_id", "watched", "watched_time", "playback_position"}, null, null, "_id LIMIT 1500 OFFSET " + offset);
                    int counter = 0;
                    while (cursor != null && cursor.moveToNext()) {
                        counter++;
                        Long id = cursor.getLong(0);
                        String seriesEpisodeId = cursor.getString(1);
                        Long seriesId = cursor.getLong(2);
                        String season = cursor.getString(3);
                        String episodeNum = cursor.getString(4);
                        String title = cursor.getString(5);
                        String description = cursor.getString(6);
                        int runtimeInt = cursor.getInt(7);
                        // A runtime of 0 is stored as null, so callers cannot tell a zero runtime
                        // from a missing one.
                        Integer runtime = runtimeInt == 0 ? null : runtimeInt;
                        String releaseDate = cursor.getString(8);
                        String reviewRating = cursor.getString(9);
                        String image = cursor.getString(10);
                        String url = cursor.getString(11);
                        String flags = cursor.getString(12);
                        String[] flagsList = flags != null ? flags.split(",") : null;
                        Integer tmdbId = cursor.isNull(13) ? null : cursor.getInt(13);
                        Boolean watched = cursor.isNull(14) ? null : cursor.getInt(14) == 1;
                        Long watchedTime = cursor.getLong(15);
                        // A watched time or playback position of 0 becomes null, so 0 and a
                        // missing value look the same to callers.
                        if (watchedTime == 0)
                            watchedTime = null;
                        Long playbackPosition = cursor.getLong(16);
                        if (playbackPosition == 0)
                            playbackPosition = null;
                        Episode episode = new Episode(id, seriesEpisodeId, seriesId, season, episodeNum, title, description, runtime, releaseDate, reviewRating, image, url, flagsList, tmdbId, watched, watchedTime, playbackPosition);
                        episodeList.add(episode);
                    }
                    // count holds this page's size for the loop test after counter goes out of
                    // scope; paging ends after a page with fewer than 1500 rows.
                    count = counter;
                    offset += counter;
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } while (count > 0 && count == 1500);

            ArrayList<Episode> addedList = new ArrayList<>();
            ArrayList<Episode> updatedList = new ArrayList<>();
            ArrayList<Episode> removedList = new ArrayList<>();

            // The all-episodes URI, and any URI whose text starts with the by-series URI, rebuild
            // the whole cache; each series URI from loadEpisodesForSeries takes this path.
            if (uri.equals(SeriesEpisodeContract.seriesEpisodeUri) || uri.toString().startsWith(SeriesEpisodeContract.seriesEpisodeBySeriesUri.toString())) {
                Map<Long, Episode> removed = new HashMap<>(episodeCache);
                episodeCache.clear();
                // Set only on this path, so a single-episode load leaves the remembered URI
                // unchanged.
                episodeCacheUri = uri;
                for (Episode episode : (ArrayList<Episode>) episodeList) {
                    Episode episode1 = this.episodeCache.put(episode.id, episode);
                    if (removed.remove(episode.id) == null) {
                        addedList.add(episode);
                    } else {
                        updatedList.add(episode);
                    }
                }

                removedList = new ArrayList<>(removed.values());
            } else {
                // Single-episode URI: its id is the cache key, and no rows removes that key and
                // reports it as removed.
                long id = ContentUris.parseId(uri);
                if (episodeList.isEmpty()) {
                    Episode removedEpisode = episodeCache.remove(id);
                    if (removedEpisode != null) {
                        removedList.add(removedEpisode);
                    }
                } else {
                    for (Episode episode : episodeList) {
                        Episode episode1 = episodeCache.put(id, episode);
                        if (episode1 == null) {
                            addedList.add(episode);
                        } else {
                            updatedList.add(episode);
                        }
                    }
                }
            }

            if (!addedList.isEmpty()) {
                for (EpisodeListener listener : episodeListeners) {
                    listener.onEpisodesAdded(addedList.toArray(new Episode[addedList.size()]));
                }
            }

            if (!updatedList.isEmpty()) {
                for (EpisodeListener listener : episodeListeners) {
                    listener.onEpisodesUpdated(updatedList.toArray(new Episode[updatedList.size()]));
                }
            }

            if (!removedList.isEmpty()) {
                for (EpisodeListener listener : episodeListeners) {
                    listener.onEpisodesRemoved(removedList.toArray(new Episode[removedList.size()]));
                }
            }
            // Returns every row read across all pages, in _id order.
            return episodeList;
        }
    }

    /**
     * Loads the timer cache first if it is empty, then inserts. The cache itself does not receive
     * the new timer in this method.
     */
    public final void insertTimer(RecordingTimer timer) {
        refreshTimers();
        ContentValues values = RecordingTimer.toContentValues(timer);
        Uri uri = contentResolver.insert(TimerContract.timerUri, values);
        if (uri != null) {
            String path = uri.getLastPathSegment();
        }
    }

    /**
     * Reads timers, sorts them and compares them with timerCache. Only TimerContract.timerUri
     * rebuilds the whole cache, and any other URI is treated as one id.
     */
    public final ArrayList<RecordingTimer> loadTimers(boolean forceRefresh, Uri uri) {
        if (this.timerCache.size() != 0 && !forceRefresh) {
            return new ArrayList<>(timerCache.values());
        } else {
            ArrayList<RecordingTimer> timers = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri,
                        new String[]{"_id", "timer_id", "schedule_id", "channel_id", "is_active", "is_repeat", "source_id",
                                "program_id", "title", "description", "start_time", "duration", "thumbnail_uri", "content_rating",
                                "season_display_number", "episode_display_number", "episode_title"}, null, null, null);
                // Timer columns are read without isNull checks, except the two display numbers,
                // which stay null when missing.
                while (cursor != null && cursor.moveToNext()) {
                    Long id = cursor.getLong(0);
                    String timerId = cursor.getString(1);
                    String scheduleId = cursor.getString(2);
                    Long channelId = cursor.getLong(3);
                    Integer isActive = cursor.getInt(4);
                    Integer isRepeat = cursor.getInt(5);
                    Long sourceId = cursor.getLong(6);
                    String programId = cursor.getString(7);
                    String title = cursor.getString(8);
                    String description = cursor.getString(9);
                    Long startTime = cursor.getLong(10);
                    Long duration = cursor.getLong(11);
                    String thumbnailUri = cursor.getString(12);
                    String contentRating = cursor.getString(13);
                    Long seasonDisplayNumber = !cursor.isNull(14) ? Long.valueOf(cursor.getLong(14)) : null;
                    Long episodeDisplayNumber = !cursor.isNull(15) ? Long.valueOf(cursor.getLong(15)) : null;
                    String episodeTitle = cursor.getString(16);
                    timers.add(new RecordingTimer(id, timerId, scheduleId, channelId, isActive, isRepeat, sourceId,
                            programId, title, description, startTime, duration, thumbnailUri, contentRating,
                            seasonDisplayNumber, episodeDisplayNumber, episodeTitle));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Sorting runs before the diff, so a full rebuild inserts timers into the
            // LinkedHashMap in RecordingTimer's natural order, and the returned list is sorted the
            // same way.
            Collections.sort(timers);
            ArrayList<RecordingTimer> added = new ArrayList<>();
            ArrayList<RecordingTimer> updated = new ArrayList<>();
            ArrayList<RecordingTimer> removed = new ArrayList<>();

            if (uri.equals(TimerContract.timerUri)) {
                Map<Long, RecordingTimer> removedTimers = new HashMap<>(this.timerCache);
                this.timerCache.clear();
                for (RecordingTimer timer : timers) {
                    RecordingTimer timer2 = this.timerCache.put(timer.id, timer);
                    if (removedTimers.remove(timer.id) == null) {
                        added.add(timer);
                    } else {
                        updated.add(timer);
                    }
                }
                removed = new ArrayList<>(removedTimers.values());
            } else {
                // Single-timer URI: the parsed id keys the cache, and an empty result removes that
                // entry.
                long timerId = ContentUris.parseId(uri);
                if (timers.isEmpty()) {
                    RecordingTimer removedTimer = this.timerCache.remove(timerId);
                    if (removedTimer != null) {
                        removed.add(removedTimer);
                    }
                } else {
                    for (RecordingTimer timer : timers) {
                        RecordingTimer timer2 = this.timerCache.put(timerId, timer);
                        if (timer2 == null) {
                            added.add(timer);
                        } else {
                            updated.add(timer);
                        }
                    }
                }
            }

            // Additions are sent inline here, while updates and removals go through
            // notifyTimersUpdated and notifyTimersRemoved, the same methods updateTimer and
            // deleteTimer call.
            if (!added.isEmpty()) {
                Iterator iter = timerListeners.iterator();
                while (iter.hasNext()) {
                    TimerListener listener = (TimerListener) iter.next();
                    listener.onTimersAdded(added.toArray(new RecordingTimer[added.size()]));
                }
            }

            if (!updated.isEmpty()) {
                notifyTimersUpdated(updated);
            }

            if (!removed.isEmpty()) {
                notifyTimersRemoved(removed);
            }
            return timers;
        }
    }

    public final void addTimerListener(TimerListener listener) {
        this.timerListeners.add(listener);
    }

    /**
     * A non-forced full timer load: the provider is queried only when timerCache is empty.
     */
    public final void refreshTimers() {
        loadTimers(false, TimerContract.timerUri);
    }

    /**
     * Deletes a preview program only if loadPreviewPrograms has it cached; an id that is not
     * cached is never sent to the provider.
     */
    public final void deletePreviewProgram(Long id) {
        this.loadPreviewPrograms();
        ChannelProgram program = previewProgramCache.get(id);
        if (program != null) {
            // buildPreviewProgramUri addresses the row by id in the platform preview program
            // table.
            Uri uri = TvContract.buildPreviewProgramUri(id);
            int result = contentResolver.delete(uri, null, null);
            // The cache and listeners change only when the provider reports at least one deleted
            // row; a count of 0 leaves both untouched.
            if (result > 0) {
                previewProgramCache.remove(id);
                ArrayList<ChannelProgram> list = new ArrayList<ChannelProgram>();
                list.add(program);
                notifyPreviewProgramsRemoved(list);
            }
        }
    }

    /**
     * Calls onPreviewProgramsRemoved once per listener. The listener receives no list of what was
     * removed, even when several programs went at once.
     */
    public final void notifyPreviewProgramsRemoved(ArrayList<ChannelProgram> list) {
        for (PreviewProgramListener listener : this.previewProgramListeners) {
            ChannelProgram[] programs = list.toArray(new ChannelProgram[list.size()]);
            listener.onPreviewProgramsRemoved();
        }
    }

    /**
     * The timer version of deletePreviewProgram: refresh the cache if it is empty, delete only a
     * cached id, and when the delete count is positive drop the id from the cache and report the
     * removed timer.
     */
    public final void deleteTimer(Long id) {
        this.refreshTimers();
        RecordingTimer value = timerCache.get(id);
        if (value != null) {
            Uri uri = ContentUris.withAppendedId(TimerContract.timerUri, id.longValue());
            int result = this.contentResolver.delete(uri, null, null);
            if (result > 0) {
                timerCache.remove(id);
                ArrayList<RecordingTimer> list = new ArrayList<RecordingTimer>();
                list.add(value);
                notifyTimersRemoved(list);
            }
        }
    }

    /**
     * Sends the same array of removed programs to every program listener. An empty list would
     * still call each listener.
     */
    public final void notifyProgramsRemoved(ArrayList<ChannelItem> list) {
        for (ProgramListener listener : this.programListeners) {
            ChannelItem[] programs = list.toArray(new ChannelItem[list.size()]);
            listener.onProgramsRemoved(programs);
        }
    }

    /**
     * Forces loadChannels for the URI, so a single-channel URI updates or removes that cache entry
     * and notifies channel listeners before the first row is returned.
     */
    public final ChannelEntry getChannel(Uri uri) {
        ArrayList<ChannelEntry> list = loadChannels(true, uri);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Calls every timer listener with the whole list as one array; loadTimers passes only
     * non-empty lists and updateTimer passes a single timer.
     */
    public final void notifyTimersUpdated(ArrayList<RecordingTimer> list) {
        for (TimerListener listener : this.timerListeners) {
            listener.onTimersUpdated(list.toArray(new RecordingTimer[list.size()]));
        }
    }

    /**
     * Queries CategoryContract.CONTENT_URI directly with optional source_id and category_id
     * parameters. channelCache is neither read nor changed, and a null argument drops that filter.
     */
    public final ChannelEntry findChannel(Integer sourceId, String categoryId) {
        Uri uri = UriHelper.CHANNELS_URI;
        Uri.Builder builder = CategoryContract.CONTENT_URI.buildUpon();
        if (sourceId != null) {
            builder.appendQueryParameter("source_id", String.valueOf(sourceId));
        }
        if (categoryId != null) {
            builder.appendQueryParameter("category_id", categoryId);
        }

        ArrayList<ChannelEntry> list = CategoryDao.queryCategories(context, builder.build(), contentResolver);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Used by loadTimers for leftover cache entries and by deleteTimer with the one timer deleted.
     */
    public final void notifyTimersRemoved(ArrayList<RecordingTimer> list) {
        for (TimerListener listener : this.timerListeners) {
            listener.onTimersRemoved(list.toArray(new RecordingTimer[list.size()]));
        }
    }

    /**
     * Returns the first row of queryChannelInfo for the URI, using the default sort, or null.
     */
    public final Channel getChannelInfo(Uri uri) {
        List<Channel> list = queryChannelInfo(uri, null);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Removing a listener that is not in the set does nothing.
     */
    public final void removeProgramListener(ProgramListener listener) {
        this.programListeners.remove(listener);
    }

    public final Channel getChannelInfoById(Long id) {
        Uri uri = UriHelper.CHANNELS_URI;
        // The channel is looked up by its row id under ChannelContract.CONTENT_URI. channelInfoList
        // is not used for this lookup.
        return getChannelInfo(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id));
    }

    public final void removeTimerListener(TimerListener listener) {
        this.timerListeners.remove(listener);
    }

    /**
     * Looks up a channel by source row id and source channel id, both carried in the query URI,
     * and returns the first matching row or null.
     */
    public final Channel findChannelInfo(String channelId, long sourceId) {
        Uri uri = UriHelper.CHANNELS_URI;
        // For source 4 and channel id abc, the URI is ChannelContract.sourceUri with /4 appended
        // and ?source_channel_id=abc added.
        uri = ContentUris.withAppendedId(ChannelContract.sourceUri, sourceId).buildUpon()
                .appendQueryParameter("source_channel_id", channelId).build();
        if (uri != null) {
            ArrayList<Channel> channels = queryChannelInfo(uri, null);
            if (channels.size() > 0) {
                return channels.get(0);
            }
        } else {
            // channelInfoList is read once and reused, so this scan does not see later provider
            // changes.
            if (this.channelInfoList == null) {
                this.channelInfoList = queryChannelInfo(ChannelContract.CONTENT_URI, null);
            }

            for (Channel info : channelInfoList) {
                // Objects.equals lets a null channelId on both sides count as a match.
                if (Objects.equals(info.sourceId, sourceId) && Objects.equals(info.channelId, channelId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Attaches the program, timer and schedule observers with descendant notification, then clears
     * those three caches so the non-forced loads that follow must query. Because each rebuild
     * starts from an empty cache, every row loaded is reported to listeners as added.
     */
    public final void registerObservers() {
        contentResolver.registerContentObserver(ScheduleContract.scheduleUri, true, scheduleObserver);
        contentResolver.registerContentObserver(TimerContract.timerUri, true, timerObserver);
        contentResolver.registerContentObserver(UriHelper.SETTINGS_URI, true, programObserver);
        scheduleCache.clear();
        timerCache.clear();
        programCache.clear();
        // Loads run in the order schedules, timers, programs, and each one notifies its own
        // listeners.
        loadSchedules(false, ScheduleContract.scheduleUri);
        refreshTimers();
        refreshPrograms();
    }

    /**
     * Delegates to ChannelDao.queryChannels; getChannelInfo and findChannelInfo pass null for
     * sort.
     */
    public final ArrayList<Channel> queryChannelInfo(Uri uri, String sort) {
        return ChannelDao.queryChannels(context, uri, contentResolver, sort);
    }

    /**
     * Attaches contentObserver to the movie category URI with descendants, then fills the category
     * cache if it is still empty.
     */
    public final void registerChannelCategoryObserver() {
        Uri uri = MovieCategoryContract.movieCategoryUri;
        contentResolver.registerContentObserver(uri, true, contentObserver);
        this.loadChannelCategories(false, uri);
    }

    /**
     * Reads light channel rows with no cache. Each display name passes through
     * DeviceUtils.extractByPattern with rtn and patt before it is stored.
     */
    public final ArrayList<Channel.ChannelInfo> queryChannelInfoList(Uri uri, int rtn, Pattern patt) {
        ArrayList<Channel.ChannelInfo> channels = new ArrayList<>();
        Cursor cursor = null;
        String sort = null;
        try {
            cursor = contentResolver.query(uri, new String[]{"_id", "display_name", "channel_id", "epg_id", "source_id", "recording_prohibited", "logotype", "catchup_days"}, null, null, sort);
            while (cursor != null && cursor.moveToNext()) {
                Long id = cursor.getLong(0);
                String name = cursor.getString(1);
                name = DeviceUtils.extractByPattern(name, rtn, patt, null);
                String channelId = cursor.getString(2);
                String epgId = cursor.getString(3);
                Long sourceId = cursor.getLong(4);
                // recording_prohibited stays null when the column is null, and is true only for
                // the value 1.
                Boolean recordingProhibited = cursor.isNull(5) ? null : cursor.getInt(5) == 1;
                String logotype = cursor.getString(6);
                Integer catchupDays = cursor.getInt(7);
                Channel.ChannelInfo channel = new Channel.ChannelInfo(id, name, channelId, epgId, sourceId, recordingProhibited, logotype, catchupDays);
                channels.add(channel);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channels;
    }

    /**
     * Attaches seriesCategoryObserver with descendants, then fills the series category cache if it
     * is empty.
     */
    public final void registerSeriesCategoryObserver() {
        Uri uri = SeriesCategoryContract.seriesCategoryUri;
        contentResolver.registerContentObserver(uri, true, seriesCategoryObserver);
        this.loadSeriesCategories(false, uri);
    }

    /**
     * Builds the single-movie URI from the row id and returns the first row of queryMovies, or
     * null.
     */
    public final MovieRecord getMovie(long id) {
        return queryMovie(ContentUris.withAppendedId(MovieContract.movieUri, id));
    }

    /**
     * Detaches the three observers attached by registerObservers; the caches keep their contents.
     */
    public final void unregisterObservers() {
        contentResolver.unregisterContentObserver(programObserver);
        contentResolver.unregisterContentObserver(timerObserver);
        contentResolver.unregisterContentObserver(scheduleObserver);
    }

    /**
     * Goes through the full paged queryMovies path for a single URI.
     */
    public final MovieRecord queryMovie(Uri uri) {
        ArrayList<MovieRecord> list = queryMovies(uri);
        if (!list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Updates only a timer whose id is cached after refreshTimers; a null timer or an unknown id
     * does nothing. When the update count is positive, the given object replaces the cached one in
     * the same map position and listeners receive it as updated.
     */
    public final void updateTimer(RecordingTimer timer) {
        if (timer != null) {
            Long timerId = timer.id;
            this.refreshTimers();
            if (timerCache.containsKey(timerId)) {
                ContentValues values = RecordingTimer.toContentValues(timer);
                Uri uri = ContentUris.withAppendedId(TimerContract.timerUri, timerId.longValue());
                int result = contentResolver.update(uri, values, null, null);
                if (result > 0) {
                    this.timerCache.put(timerId, timer);
                    ArrayList<RecordingTimer> list = new ArrayList<RecordingTimer>();
                    list.add(timer);
                    notifyTimersUpdated(list);
                }
            }
        }
    }

    /**
     * Non-forced: queries only when channelCategoryCache is empty, then copies the whole cache.
     */
    public final ArrayList<MovieCategory> getAllChannelCategories() {
        this.loadChannelCategories(false, MovieCategoryContract.movieCategoryUri);
        return new ArrayList<>(channelCategoryCache.values());
    }

    /**
     * A forced load that returns the whole cache afterwards. A URI that the matcher does not
     * report as 41 replaces the cache with just its rows.
     */
    public final ArrayList<MovieCategory> getChannelCategories(Uri uri) {
        this.loadChannelCategories(true, uri);
        return new ArrayList<>(channelCategoryCache.values());
    }

    /**
     * A provider lookup by row id that bypasses channelCategoryCache.
     */
    public final MovieCategory getChannelCategory(long id) {
        ArrayList<MovieCategory> list = MovieCategory.queryCategories(context,
                ContentUris.withAppendedId(MovieCategoryContract.movieCategoryUri, id), contentResolver);
        if (!list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * The second argument goes into the source_category_id parameter. A null argument leaves its
     * filter out, and the first matching category or null is returned.
     */
    public final MovieCategory findChannelCategory(Integer sourceId, String sort) {
        Uri.Builder builder = MovieCategoryContract.movieCategoryUri.buildUpon();
        if (sourceId != null) {
            builder.appendQueryParameter("source_id", String.valueOf(sourceId));
        }

        if (sort != null) {
            builder.appendQueryParameter("source_category_id", sort);
        }

        ArrayList<MovieCategory> list = MovieCategory.queryCategories(context,
                builder.build(), contentResolver);
        if (!list.isEmpty())
            return list.get(0);
        else
            return null;
    }

    /**
     * The movie counterpart of querySeries: paged by 1500 rows, ordered by
     * movie_to_movie_category.timestamp DESC for the one fixed category and otherwise by
     * MovieRecord.buildOrderClause, or by movie._id when that is null.
     */
    public final ArrayList<MovieRecord> queryMovies(Uri uri) {
        int sortType;
        if (uri.getQueryParameter("category_id") != null) {
            String categoryIdParam = uri.getQueryParameter("category_id");
            Long categoryId = 0L;
            try {
                categoryId = Long.parseLong(categoryIdParam);
            } catch (NumberFormatException e) {
                // a non-numeric id falls back to 0
            }
            // A category_id that fails to parse looks up id 0.
            MovieCategory category = getChannelCategory(categoryId);
            // The category's movieCategoryId must equal this fixed id string exactly to select the
            // timestamp order.
            if (category != null && "21eadd41-ab3c-44a1-ac1e-7d8e686c7e6c".equals(category.movieCategoryId)) {
                sortType = 2;
            } else {
                sortType = 1;
            }
        } else {
            sortType = 1;
        }

        ArrayList<MovieRecord> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sortOrder;
            if (sortType == 2) {
                sortOrder = "movie_to_movie_category.timestamp DESC";
            } else {
                sortOrder = MovieRecord.buildOrderClause(context, uri);
            }
            int offset = 0;
            int count;
            // rows are read in pages of 1500
            do {
                // With the default order, the second page is requested as "movie._id LIMIT 1500
                // OFFSET 1500".
                cursor = contentResolver.query(uri,
                        new String[]{"_id", "movie_id", "categories", "page", "source_id", "title",
                                "description", "genres", "runtime", "country", "release_year", "background_image",
                                "image", "directors", "actors", "review_rating", "trailer", "url", "flags", "tmdb_id",
                                "added", "watched", "playback_position", "last_updated"}, null, null,
                        new StringBuilder().append(sortOrder != null ? sortOrder : "movie._id").append(" LIMIT ")
                                .append(1500).append(" OFFSET ").append(offset).toString());
                count = 0;
                while (cursor != null && cursor.moveToNext()) {
                    count++;
                    Long id = cursor.getLong(0);
                    String movieId = cursor.getString(1);
                    String categoriesValue = cursor.getString(2);
                    String[] categories = categoriesValue != null ? categoriesValue.split(",") : null;
                    Integer page = !cursor.isNull(3) ? Integer.valueOf(cursor.getInt(3)) : null;
                    Long sourceId = cursor.getLong(4);
                    String title = cursor.getString(5);
                    String description = cursor.getString(6);
                    String genresValue = cursor.getString(7);
                    String[] genres = genresValue != null ? genresValue.split(",") : null;
                    // runtime, tmdb_id, added, watched, playback_position and last_updated stay
                    // null when their columns are null, and watched is true only for 1.
                    Integer runtime = !cursor.isNull(8) ? Integer.valueOf(cursor.getInt(8)) : null;
                    String country = cursor.getString(9);
                    String releaseYear = cursor.getString(10);
                    String backgroundImage = cursor.getString(11);
                    String image = cursor.getString(12);
                    String directorsValue = cursor.getString(13);
                    String[] directors = directorsValue != null ? directorsValue.split(",") : null;
                    String actorsValue = cursor.getString(14);
                    String[] actors = actorsValue != null ? actorsValue.split(",") : null;
                    String reviewRating = cursor.getString(15);
                    String trailer = cursor.getString(16);
                    String url = cursor.getString(17);
                    String flagsValue = cursor.getString(18);
                    String[] flags = flagsValue != null ? flagsValue.split(",") : null;
                    Integer tmdbId = !cursor.isNull(19) ? Integer.valueOf(cursor.getInt(19)) : null;
                    Long added = !cursor.isNull(20) ? Long.valueOf(cursor.getLong(20)) : null;
                    Boolean watched = !cursor.isNull(21) ? Boolean.valueOf(cursor.getInt(21) == 1) : null;
                    Long playbackPosition = !cursor.isNull(22) ? Long.valueOf(cursor.getLong(22)) : null;
                    Long lastUpdated = !cursor.isNull(23) ? Long.valueOf(cursor.getLong(23)) : null;
                    list.add(new MovieRecord(id, movieId, categories, page, sourceId, title, description, genres,
                            runtime, country, releaseYear, backgroundImage, image, directors, actors, reviewRating,
                            trailer, url, flags, tmdbId, added, watched, playbackPosition, lastUpdated));
                }
                // The offset advances by the rows read, so a first page of 1499 rows ends the loop
                // after one query.
                offset += count;
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } while (count > 0 && count == 1500);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The same cursor count as countEntries, over the _id column only; a null cursor gives 0.
     */
    public final int countMovies(Uri uri) {
        int count = 0;
        String sort = null;

        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(uri,
                    new String[]{"_id"},
                    null, null, sort);
            while (cursor != null && cursor.moveToNext()) {
                ++count;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Reads the id, source id and raw categories text into CategoryLink objects without splitting
     * them.
     */
    public final ArrayList<MovieRecord.CategoryLink> queryMovieCategories(Uri uri) {
        ArrayList<MovieRecord.CategoryLink> list = new ArrayList<MovieRecord.CategoryLink>();
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(uri, new String[]{"_id", "source_id", "categories"},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                MovieRecord.CategoryLink seriesInfo = new MovieRecord.CategoryLink(cursor.getLong(0), cursor.getLong(1), cursor.getString(2));
                list.add(seriesInfo);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reads movie-to-category link rows into PlaybackState2 objects; every column is nullable and
     * becomes null when absent.
     */
    public final ArrayList<PlaybackState2> queryMovieCategoryLinks(Uri uri) {
        ArrayList<PlaybackState2> list = new ArrayList<PlaybackState2>();
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(uri, new String[]{"movie_category_id", "movie_id", "page", "sort", "timestamp"},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Long id = cursor.isNull(0) ? null : cursor.getLong(0);
                Long seriesId = cursor.isNull(1) ? null : cursor.getLong(1);
                Integer page = cursor.isNull(2) ? null : cursor.getInt(2);
                Integer sort = cursor.isNull(3) ? null : cursor.getInt(3);
                Long timestamp = cursor.isNull(4) ? null : cursor.getLong(4);
                PlaybackState2 seriesToSeriesCategory = new PlaybackState2(id, seriesId, page, sort, timestamp);
                list.add(seriesToSeriesCategory);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Loads preview programs only if the cache is empty, then keeps those whose channelId equals
     * the argument.
     */
    public final ArrayList<ChannelProgram> getPreviewProgramsByChannel(Long channelId) {
        this.loadPreviewPrograms();
        ArrayList<ChannelProgram> list = new ArrayList<ChannelProgram>();

        for (ChannelProgram value : previewProgramCache.values()) {
            // equals is called on the cached program's channelId, so a null argument simply
            // matches nothing.
            if (value.channelId.equals(channelId)) list.add(value);
        }

        return list;
    }

    /**
     * Returns the first recording of queryRecordings with no source or category filter, or null.
     */
    public final ContentItem getRecording(Uri uri) {
        ArrayList<ContentItem> list = queryRecordings(uri, null, null);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Adds nothing to the list itself. The list is handed to a CategoryFilter built with sourceId
     * and category, ProgramMapper.queryPrograms runs with that filter, and the same list is
     * returned.
     */
    public final ArrayList<ContentItem> queryRecordings(Uri uri, Integer sourceId, String category) {
        ArrayList<ContentItem> list = new ArrayList<>();
        CategoryFilter programFilter = new CategoryFilter(sourceId, category, list);
        ProgramMapper.queryPrograms(uri, contentResolver, programFilter);
        return list;
    }

    /**
     * Receives the channel changes from loadChannels, one array for each kind of change.
     */
    public interface ChannelListener {
        void onChannelsAdded(ChannelEntry... array);

        void onChannelsUpdated(ChannelEntry... array);

        void onChannelsRemoved(ChannelEntry... array);
    }

    /**
     * Receives the MovieCategory changes from loadChannelCategories.
     */
    public interface ChannelCategoryListener {
        void onChannelCategoriesAdded(MovieCategory... array);

        void onChannelCategoriesUpdated(MovieCategory... array);

        void onChannelCategoriesRemoved(MovieCategory... array);
    }

    /**
     * Receives the schedule changes from loadSchedules.
     */
    public interface ScheduleListener {
        void onSchedulesAdded(RecordingSchedule... array);

        void onSchedulesUpdated(RecordingSchedule... array);

        void onSchedulesRemoved(RecordingSchedule... array);
    }

    /**
     * Receives timer changes from loadTimers, updateTimer and deleteTimer.
     */
    public interface TimerListener {
        void onTimersAdded(RecordingTimer... array);

        void onTimersUpdated(RecordingTimer... array);

        void onTimersRemoved(RecordingTimer... array);
    }

    /**
     * Receives the program changes from loadPrograms; removals arrive through
     * notifyProgramsRemoved.
     */
    public interface ProgramListener {
        void onProgramsAdded(ChannelItem... array);

        void onProgramsUpdated(ChannelItem... array);

        void onProgramsRemoved(ChannelItem... array);
    }

    /**
     * Receives the SeriesCategory changes from loadSeriesCategories.
     */
    public interface SeriesCategoryListener {
        void onSeriesCategoriesAdded(SeriesCategory... array);

        void onSeriesCategoriesUpdated(SeriesCategory... array);

        void onSeriesCategoriesRemoved(SeriesCategory... array);
    }

    /**
     * The callbacks carry no data; loadPreviewPrograms and deletePreviewProgram only signal that
     * the preview cache changed.
     */
    public interface PreviewProgramListener {
        void onPreviewProgramsAdded();

        void onPreviewProgramsUpdated();

        void onPreviewProgramsRemoved();
    }

    /**
     * Receives the episode changes from loadEpisodes, one array for each kind of change.
     */
    public interface EpisodeListener {
        void onEpisodesAdded(Episode... array);

        void onEpisodesUpdated(Episode... array);

        void onEpisodesRemoved(Episode... array);
    }
}
