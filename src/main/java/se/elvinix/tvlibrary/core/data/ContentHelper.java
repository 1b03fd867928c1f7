/*
 * Static helpers that keep per-source provider data (an EpgSource's stored details) and the
 * content-provider tables for channels, movies, series and episodes in step. The two batch helpers
 * push operations or rows through a ContentResolver in chunks, halving a shared BatchSize after
 * each failure and giving up after three failures. The rating helpers collect content-rating
 * strings from an item, its channel and its matching categories, then hand them to TvRatingManager
 * to decide whether the item is locked; movie and series category lists are kept in static fields
 * for 30 seconds. The update methods add or remove a category, or apply an editor callback, by
 * first changing and saving the source's stored details and then rewriting link and row tables
 * through the resolver, returning the rebuilt record.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.ContentItem;
import app.catalog.provider.Episode;
import app.catalog.provider.MovieCategory;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import app.contenturi.MovieContract;
import app.contenturi.MovieToCategoryContract;
import app.contenturi.SeriesContract;
import app.contenturi.SeriesEpisodeContract;
import app.contenturi.SeriesToCategoryContract;
import app.db.ChannelContract;
import app.db.ChannelToCategoryContract;
import app.crash.CrashlyticsSupport;
import app.epg.db.RecordingRecordBuilder;
import app.epg.db.ChannelDao;
import app.epg2.EpgSource;
import app.iptv.model.Movie;
import app.iptv.model.SeriesEpisode;
import app.iptv.model.SeriesEpisodeStore;
import app.json.JsonParser;
import logging.LogHelper;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.settings2.Timeouts;
import app.sourcefactory.ChannelKind;
import app.tvrating.TvRatingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import se.elvinix.tvlibrary.core.ui.vod.SeriesEpisodesActivity;

public final class ContentHelper {
    private static final String TAG = "se.elvinix.tvlibrary.core.data.a";

    /**
     * Age limit in milliseconds for movieCategoryCache and seriesCategoryCache; a cached list
     * older than 30000 ms (30 s) is reloaded on the next lookup that needs it.
     */
    private static final long MOVIE_CACHE_DURATION_MS = 30000;

    public static HashMap channelCache;

    /**
     * First holds the load time from System.currentTimeMillis(), second the loaded list. It stays
     * null until getMovieCategoryNames is called with a movie that has categories, and is shared
     * by every caller in the process.
     */
    public static Pair<Long, List<MovieCategory>> movieCategoryCache;
    /**
     * Same layout as movieCategoryCache, filled and refreshed only by getSeriesCategoryNames.
     */
    public static Pair<Long, List<SeriesCategory>> seriesCategoryCache;

    /**
     * Callback for updateEpisode. editSeriesEpisode receives a builder seeded from the source's
     * stored episode override, or an empty builder when there is none. editEpisode receives a
     * builder prefilled from the database Episode. Both results are saved.
     */
    public interface EpisodeEditor {
        Episode editEpisode(Episode.EpisodeBuilder builder);

        SeriesEpisode editSeriesEpisode(SeriesEpisode.SeriesEpisodeBuilder builder);

    }

    /**
     * Callback for updateMovieEntry. editMovie receives a builder of the source's stored Movie, or
     * a fresh builder when the source has none. editMovieRecord receives a builder of the database
     * record. editMovie runs first.
     */
    public interface CategoryEditor {
        Movie editMovie(Movie.Builder builder);

        MovieRecord editMovieRecord(MovieRecord.MovieRecordBuilder builder);

    }

    /**
     * Mutable holder, so a size halved inside a batch helper stays halved for the caller; passing
     * the same instance to later calls starts them at the reduced size.
     */
    public static final class BatchSize {
        public int batchSize;

        public BatchSize(final int size) {
            this.batchSize = size;
        }
    }

    /**
     * Applies operations in chunks of batchSize.batchSize and removes each applied chunk from
     * sourceList, so the caller's list is consumed. Example: 1000 operations at size 400 go as
     * 400, 400, 200; if the first chunk throws TransactionTooLargeException, the size drops to 200
     * and five chunks of 200 follow. Exceptions other than TransactionTooLargeException propagate
     * at once, leaving the unapplied operations in the list.
     */
    public static void applyBatchOperations(final String authority, final List<ContentProviderOperation> sourceList,
                                            final BatchSize batchSize, final ContentResolver resolver,
                                            final LogHelper logHelper) throws Exception {
        // A null or empty list does nothing and throws nothing.
        if ((sourceList != null) && (sourceList.size() > 0)) {
            final int MAX_RETRIES = 3;
            int retries = 0;
            // The loop ends when the list is empty or the size has been halved to 0 (1 / 2 = 0).
            // In the second case operations remain and the check below throws.
            while (Math.min(sourceList.size(), batchSize.batchSize) > 0) {
                if (retries < MAX_RETRIES) {
                    try {
                        // subList is a view of sourceList, so clearing it after a successful
                        // applyBatch removes exactly the applied operations, and the next pass
                        // starts at the first unapplied one. applyBatch gets its own ArrayList
                        // copy of the chunk.
                        final List<ContentProviderOperation> batchList = sourceList.subList(0,
                                Math.min(sourceList.size(), batchSize.batchSize));
                        resolver.applyBatch(authority, new ArrayList<>(batchList));
                        batchList.clear();
                    } catch (TransactionTooLargeException e) {
                        // Retry with half the batch size
                        batchSize.batchSize /= 2;
                        // retries counts all failures in this call, not consecutive ones. Three
                        // failures end the loop even if chunks succeeded in between.
                        ++retries;
                        // logHelper only acts as a switch here, since LogHelper.error is called
                        // statically.
                        if (logHelper != null) {
                            LogHelper.error(TAG, String.format("Error while committing transaction - attempt %d", retries), e);
                        }
                    }
                } else {
                    break;
                }
            }

            // Operations left over mean the retries ran out or the size reached 0. The message
            // reads, for example, "Failed to commit transaction after 3 retries". Log and crash
            // reporting happen only with a logHelper, but the exception is thrown either way.
            if (sourceList.size() > 0) {
                final String exceptionString = String.format("Failed to commit transaction after %d retries", retries);
                if (logHelper != null) {
                    Log.e(TAG, exceptionString);
                    CrashlyticsSupport.logException(exceptionString, null);
                }

                throw new Exception(exceptionString);
            }
        }
    }

    /**
     * Inserts rows with bulkInsert in chunks of batchSize.batchSize and returns the total count
     * the provider reported. Example: 250 values at size 100 insert 100, 100, 50 and return 250.
     * An SQLiteException, or a zero count, halves the size and counts as one of at most three
     * retries; inserted rows are removed from sourceList as they succeed.
     */
    public static int bulkInsertBatched(final Uri contentUri, final List<ContentValues> sourceList,
                                        final BatchSize batchSize, final ContentResolver resolver,
                                        final LogHelper logHelper) throws Exception {
        int progress = 0;

        if ((sourceList != null) && (sourceList.size() > 0)) {
            final int MAX_RETRIES = 3;
            int retries = 0;
            while (Math.min(sourceList.size(), batchSize.batchSize) > 0) {
                if (retries < MAX_RETRIES) {
                    try {
                        final List<ContentValues> batchList = sourceList.subList(0,
                                Math.min(sourceList.size(), batchSize.batchSize));
                        // The chunk is copied into an array, so the clear below still acts on
                        // sourceList through the view.
                        final int inserted = resolver.bulkInsert(contentUri, batchList.toArray(new ContentValues[0]));
                        // progress is cumulative. A zero count from bulkInsert counts as a failure
                        // for every batch, so its values stay in sourceList.
                        if (inserted == 0) {
                            throw new SQLiteException();
                        }
                        progress += inserted;
                        batchList.clear();
                    } catch (SQLiteException e) {
                        // Retry with half the batch size
                        batchSize.batchSize /= 2;
                        ++retries;
                        if (logHelper != null) {
                            LogHelper.error(TAG, String.format("Error while committing transaction - attempt %d", retries), e);
                        }
                    }
                } else {
                    break;
                }
            }

            if (sourceList.size() > 0) {
                final String exceptionString = String.format("Failed to commit transaction after %d retries", retries);
                if (logHelper != null) {
                    Log.e(TAG, exceptionString);
                    CrashlyticsSupport.logException(exceptionString, null);
                }

                throw new Exception(exceptionString);
            }
        }
        // 0 for a null or empty list. When the method throws, the partial count is not returned.
        return progress;
    }

    /**
     * Collects rating strings for content and its channel and asks TvRatingManager for a blocked
     * one. When none is blocked it returns content.trailerUri, which is null when content is null;
     * otherwise it returns the blocked rating.
     */
    public static String getChannelDisplayName(final FragmentActivity context, final ContentItem content) {
        final TvRatingManager ratingManager = TvRatingManager.getInstance();
        final ArrayList<String> ratingList = getChannelCategoryNames(context, null, content);
        String rating = ratingManager.findBlockedRating(context, ratingList);
        return ((rating == null) && (content != null)) ? content.trailerUri : rating;
    }

    /**
     * Result depends on the source's numbering mode. Mode 1 prefixes displayNumber with the
     * 1-based position of the source in getSourceIds(true): a source at index 2 with displayNumber
     * "5" gives "3-5", and a source missing from that list gives "0-5". Mode 2 returns the
     * channel's 1-based position in resultList. Any other mode, or a null sourceId, returns
     * displayNumber unchanged.
     */
    public static String formatEpisodeTitle(final TvSettings tvSettings, final Channel channelInfo, final List<Long> resultList) {
        String name = channelInfo.displayNumber;
        final Long sourceId = channelInfo.sourceId;
        if (sourceId != null) {
            final int orderNumbering = tvSettings.getNumberingMode(sourceId.intValue());
            if (orderNumbering == 1) {
                final List<Integer> sourceList = tvSettings.getSourceIds(true);
                name = String.format("%d-%s", sourceList.indexOf(Integer.valueOf(channelInfo.sourceId.intValue())) + 1, name);
            } else if (orderNumbering == 2) {
                if (resultList != null) {
                    final int guideNumber = resultList.indexOf(channelInfo.id);
                    // Position 0 becomes "1". A channel missing from resultList, or a null
                    // resultList, falls through to null, not to displayNumber.
                    if (guideNumber >= 0) {
                        return String.valueOf(guideNumber + 1);
                    }
                }
                return null;
            }
        }
        return name;
    }

    /**
     * Builds the list handed to the rating checks: content.trailerUri, then the channel rating, then
     * matching category ratings. The channel is looked up from content only when channelInfo is
     * null.
     */
    public static ArrayList<String> getChannelCategoryNames(final Context context, final Channel channelInfo, final ContentItem content) {
        final ArrayList<String> ratingList = new ArrayList<>();

        if ((content != null) && (content.trailerUri != null)) {
            ratingList.add(content.trailerUri);
        }

        final TvRepository repository = new TvRepository(context);
        final Channel channel = (channelInfo == null && content != null) ? repository.getChannelInfoById(content.channelId) : channelInfo;
        if ((channel != null) && (channel.contentRating != null)) {
            ratingList.add(channel.contentRating);
        }
        if ((channel != null) && (channel.categories != null)) {
            // All channel category entries are loaded on every call; unlike movies and series
            // there is no cache here.
            final List<ChannelEntry> entries = repository.loadChannels(false, UriHelper.CHANNELS_URI);
            for (final ChannelEntry category : entries) {
                final Long sourceId = category.sourceId;
                final String categoryId = category.categoryId;
                // An entry counts when it has no sourceId or the channel's sourceId, and its id is
                // either the fixed id in the literal or one of the channel's categories. Entries
                // with a null rating add nothing, and equal ratings may be added more than once. A
                // channel whose categories array is null gets no category ratings at all, not even
                // from the fixed id.
                if (((sourceId == null) || Objects.equals(channel.sourceId, sourceId)) &&
                        ("8745f8b9-1532-4feb-9119-3f68393500a4".equals(categoryId) || Arrays.asList(channel.categories).contains(categoryId))) {
                    if (category.contentRating != null) {
                        ratingList.add(category.contentRating);
                    }
                }
            }
        }
        return ratingList;
    }

    /**
     * Returns only category ratings, not a rating of the movie itself. The list is empty when
     * movie is null or has no categories, and the cache is neither loaded nor refreshed in that
     * case.
     */
    public static ArrayList<String> getMovieCategoryNames(final Context context, final MovieRecord movie) {
        final ArrayList<String> ratingList = new ArrayList<>();

        if ((movie != null) && (movie.categories != null))
        {
            // Reloads when the cache is missing or stale. Example: loaded at t=1000, it is reused
            // through t=31000 and reloaded at t=31001.
            if ((movieCategoryCache == null) || (movieCategoryCache.first + MOVIE_CACHE_DURATION_MS < System.currentTimeMillis())) {
                final TvRepository repository = new TvRepository(context);
                movieCategoryCache = new Pair<>(System.currentTimeMillis(), repository.getAllChannelCategories());
            }
            for (final MovieCategory category : movieCategoryCache.second) {
                final Long sourceId = category.sourceId;
                final String categoryId = category.movieCategoryId;
                // Same matching rule as for channels: an entry without a sourceId or with the
                // movie's sourceId, whose id is the fixed id in the literal or one of the movie's
                // categories.
                if (((sourceId == null) || Objects.equals(movie.sourceId, sourceId)) &&
                        ("49cae091-f714-4520-87fc-a9d2b3b67e0b".equals(categoryId) || Arrays.asList(movie.categories).contains(categoryId))) {
                    if (category.contentRating != null) {
                        ratingList.add(category.contentRating);
                    }
                }
            }
        }

        return ratingList;
    }

    /**
     * Series counterpart of getMovieCategoryNames. It uses seriesCategoryCache with the same 30 s
     * limit and returns only the ratings of matching series categories, or an empty list for a
     * null series or null categories.
     */
    public static ArrayList<String> getSeriesCategoryNames(final Context context, final Series series) {
        final ArrayList<String> ratingList = new ArrayList<>();

        if ((series != null) && (series.categories != null)) {
            if ((seriesCategoryCache == null) || (seriesCategoryCache.first + MOVIE_CACHE_DURATION_MS < System.currentTimeMillis())) {
                final TvRepository repository = new TvRepository(context);
                seriesCategoryCache = new Pair<>(System.currentTimeMillis(), repository.getAllSeriesCategories());
            }
            for (final SeriesCategory category : seriesCategoryCache.second) {
                final Long sourceId = category.sourceId;
                final String categoryId = category.seriesCategoryId;
                // An entry matches when it has no sourceId or the series' sourceId, and its id is
                // the fixed id in the literal or one of the series' categories.
                if (((sourceId == null) || Objects.equals(series.sourceId, sourceId)) &&
                                ("270ec227-ac22-4f32-91c7-f0c453ec9e98".equals(categoryId) || Arrays.asList(series.categories).contains(categoryId))) {
                    if (category.contentRating != null) {
                        ratingList.add(category.contentRating);
                    }
                }
            }
        }

        return ratingList;
    }

    /**
     * Returns false whenever rating checks are disabled, without loading categories or touching
     * the cache.
     */
    public static boolean isMovieCategoryLocked(final Context context, final MovieRecord movie) {
        final boolean enabled = TvRatingManager.getInstance().isEnabled(context);
        if (enabled) {
            final List<String> ratingList = ContentHelper.getMovieCategoryNames(context, movie);
            return TvRatingManager.getInstance().isRatingListBlocked(context, ratingList);
        }
        return false;
    }

    /**
     * The channel is looked up from content here, because getChannelCategoryNames is called with a
     * null channelInfo; false when rating checks are disabled.
     */
    public static boolean isChannelLocked(final Context context, final ContentItem content) {
        final boolean enabled = TvRatingManager.getInstance().isEnabled(context);
        if (enabled) {
            final List<String> ratingList = ContentHelper.getChannelCategoryNames(context, null, content);
            return TvRatingManager.getInstance().isRatingListBlocked(context, ratingList);
        }
        return false;
    }

    /**
     * false when rating checks are disabled; otherwise series category ratings decide.
     */
    public static boolean isSeriesCategoryLocked(final Context context, final Series series) {
        final boolean enabled = TvRatingManager.getInstance().isEnabled(context);
        if (enabled) {
            final List<String> ratingList = ContentHelper.getSeriesCategoryNames(context, series);
            return TvRatingManager.getInstance().isRatingListBlocked(context, ratingList);
        }
        return false;
    }

    /**
     * Picks the episode to resume. After sorting with EPISODE_COMPARATOR it takes the episode with
     * the largest watchedTime, or, if none has one, the last episode in sorted order with a
     * playbackPosition, else the first episode. It returns null when the series has no episodes;
     * series must not be null.
     */
    public static Episode getNextEpisode(final Context context, final Series series) {
        final TvRepository repository = new TvRepository(context);
        final ArrayList<Episode> sourceList = repository.loadEpisodesForSeries(false, series.id);
        if (!sourceList.isEmpty()) {
            Collections.sort(sourceList, SeriesEpisodesActivity.SeriesEpisodesFragment.EPISODE_COMPARATOR);
            Episode lastEpisode = null;
            Integer lastEpisodeIndex = null;
            for (int i = 0; i < sourceList.size(); ++i) {
                if (sourceList.get(i).watchedTime != null) {
                    // A strictly larger watchedTime is needed, so on a tie the earlier episode in
                    // sorted order is kept. Example: times 500, 900, 900 select the second
                    // episode.
                    if ((lastEpisode == null) || ((lastEpisode.watchedTime != null) &&
                            (sourceList.get(i).watchedTime > lastEpisode.watchedTime))) {
                        lastEpisode = sourceList.get(i);
                        lastEpisodeIndex = i;
                    }
                }
            }
            if (lastEpisodeIndex == null) {
                lastEpisodeIndex = 0;
                // The loop does not break, so the last episode with any playbackPosition, even 0,
                // wins.
                for (int i = 0; i < sourceList.size(); ++i) {
                    if (sourceList.get(i).playbackPosition != null) {
                        lastEpisodeIndex = i;
                    }
                }
            }
            // Move on to the following episode once the current one has been played to the end
            if ((sourceList.get(lastEpisodeIndex).playbackPosition != null) &&
                    (sourceList.get(lastEpisodeIndex).playbackPosition > 0)) {
                // An episode counts as played to the end once its position is at least runtime
                // minus Timeouts.ONE_MINUTE_MS, so position and runtime are compared in the same
                // unit. The index is clamped to the last episode, so finishing the final episode
                // returns that episode again.
                if ((sourceList.get(lastEpisodeIndex).runtime != null) &&
                        (sourceList.get(lastEpisodeIndex).playbackPosition >=
                                sourceList.get(lastEpisodeIndex).runtime.intValue() - Timeouts.ONE_MINUTE_MS)) {
                    lastEpisodeIndex = Math.min(lastEpisodeIndex + 1, sourceList.size() - 1);
                }
            }
            return sourceList.get(lastEpisodeIndex);
        }
        return null;
    }

    /**
     * Returns the first timer in list order with the same source, title and channel id whose
     * window from startTime to startTime + duration covers the requested span. Example: a timer
     * starting at 1000 with duration 500 matches 1100–1400 but not 1100–1600. startTime and
     * endTime are unboxed, so they must not be null; null is returned when nothing matches.
     */
    public static RecordingTimer findRecord(final long sourceId, final String description, final Long sequenceNumber,
                                            final Long startTime, final Long endTime,
                                            final List<RecordingTimer> sourceList) {
        for (final RecordingTimer next : sourceList) {
            if ((next.sourceId.longValue() == sourceId) && next.title.equals(description) &&
                    next.channelId.equals(sequenceNumber) && (next.startTime <= startTime) &&
                    (next.duration + next.startTime >= endTime)) {
                return next;
            }
        }
        return null;
    }

    public static RecordingTimer findRecordForKey(final ChannelItem key, final List<RecordingTimer> list) {
        // ChannelItem fields map to findRecord's parameters in this order: programId as source id,
        // description as title, sequenceNumber as channel id, sortKey as start and
        // lastPlaybackPosition as end.
        return findRecord(key.programId, key.description, key.sequenceNumber, key.sortKey, key.lastPlaybackPosition, list);
    }

    /**
     * Adds (b true) or removes (b false) one category for a movie. The source's stored Movie is
     * edited and saved first, then the movie-to-category link row is refreshed, inserted or
     * deleted, and finally the movie row's categories column is rewritten. Returns the rebuilt
     * record, or null when context, movie or category is null, or when no source can be created
     * for the movie's sourceId.
     */
    public static MovieRecord updateMovieFavorite(final Context context, final MovieRecord movie, final MovieCategory category, final boolean b) {
        MovieRecord movieRecord = null;
        if ((context != null) && (movie != null)) {
            final MovieRecord movieRecord2 = movie;
            final Long now = movieRecord2.rowId;
            final String[] watchTime = movieRecord2.categories;
            final String movieId = movieRecord2.movieId;
            if (category != null) {
                final MovieCategory movieCategory = category;
                final Long rowId = movieCategory.rowId;
                final String watchedTime = movieCategory.movieCategoryId;
                final TvSettings tvSettings = new TvSettings(context);
                final ContentResolver contentResolver = context.getContentResolver();
                final EpgSource source = ChannelKind.createRecord(context, tvSettings, null, movie.sourceId.intValue());
                if (source != null) {
                    final Movie movie2 = source.getProgramDetails().getMovie(movieId);
                    // The set starts from the source's stored categories, not from the database
                    // record's.
                    final HashSet<String> set = new HashSet<String>();
                    if (movie2 != null && movie2.getCategories() != null) {
                        Collections.addAll(set, movie2.getCategories());
                    }
                    if (b) {
                        set.add(watchedTime);
                    }
                    else {
                        set.remove(watchedTime);
                    }
                    final Movie build;
                    if (movie2 != null) {
                        final Movie.Builder movieBuilder = Movie.toBuilder(movie2);
                        // An empty set is stored as null, not as an empty array.
                        movieBuilder.categories = (!set.isEmpty()) ? set.toArray(new String[0]) : null;
                        build = movieBuilder.build();
                    }
                    else {
                        // No stored Movie for this id: a new one is created carrying only the
                        // categories.
                        final String[] movieCategories = (!set.isEmpty()) ? set.toArray(new String[0]) : null;
                        build = new Movie(null, movieCategories, null, null, null, null, null, null, null, null, null, null, null,
                                null, null, null, null, null, null, null);
                    }
                    source.getProgramDetails().getMovies().put(movieId, build);
                    source.saveProgramDetails();
                    if (b) {
                        // When the record already lists the category, only the existing link's
                        // timestamp is refreshed; otherwise a new link is inserted with null page
                        // and sort.
                        if (watchTime != null && Arrays.asList(watchTime).contains(watchedTime)) {
                            final Uri uri = MovieToCategoryContract.buildMovieToCategoryUri(rowId, now, null);
                            final ContentValues contentValues3 = new ContentValues();
                            contentValues3.put("timestamp", System.currentTimeMillis());
                            contentResolver.update(uri, contentValues3, null, null);
                        }
                        else {
                            final Uri uri = MovieToCategoryContract.movieToCategoryUri;
                            final Long timestamp = System.currentTimeMillis();
                            final ContentValues contentValues = new ContentValues();
                            contentValues.put("movie_category_id", rowId);
                            contentValues.put("movie_id", now);
                            contentValues.put("page", (Integer) null);
                            contentValues.put("sort", (Integer) null);
                            contentValues.put("timestamp", timestamp);
                            contentResolver.insert(uri, contentValues);
                        }
                    }
                    else {
                        contentResolver.delete(MovieToCategoryContract.buildMovieToCategoryUri(rowId, now, null), null, null);
                    }
                    // The set now merges the source's categories with the record's. The removal is
                    // repeated because the record's array may still contain the category. Example:
                    // source {a}, record {a,b}; adding c gives {a,b,c}, removing a gives {b}.
                    if (watchTime != null) {
                        Collections.addAll(set, watchTime);
                        if (!b) {
                            set.remove(watchedTime);
                        }
                    }
                    final MovieRecord.MovieRecordBuilder recordBuilder = MovieRecord.toBuilder(movie);
                    recordBuilder.categories = (!set.isEmpty()) ? set.toArray(new String[0]) : null;
                    movieRecord = recordBuilder.build();
                    final Uri uri2 = ContentUris.withAppendedId(MovieContract.movieUri, movieRecord.rowId);
                    final ContentValues contentValues4 = new ContentValues();
                    // The column holds the ids joined with commas, or null when the set is empty.
                    contentValues4.put("categories", (movieRecord.categories != null) ? TextUtils.join(",", movieRecord.categories) : null);
                    contentResolver.update(uri2, contentValues4, null, null);
                }
            }
        }
        return movieRecord;
    }

    /**
     * Adds or removes one category on each given channel and returns the updated channel records
     * in input order. Each source is created once per call and reused through sourceMap. Channels
     * whose source cannot be created are skipped and missing from the result, and the source's
     * channel details are saved after every channel.
     */
    public static ArrayList<Channel> updateChannelCategories(final FragmentActivity context, final List<Channel> channels, final ChannelEntry category, final boolean b) {
        final TvSettings tvSettings = new TvSettings(context);
        final HashMap<Integer, EpgSource> sourceMap = new HashMap<Integer, EpgSource>();
        final ContentResolver contentResolver = context.getContentResolver();
        final ArrayList<Channel> list = new ArrayList<Channel>();
        for (final Channel channel : channels) {
            final Long sourceId = channel.sourceId;
            final Long rowId = channel.id;
            final String[] categories = channel.categories;
            final String channelId = channel.channelId;
            // sourceId is unboxed, so every channel must have one.
            EpgSource value = sourceMap.get(sourceId.intValue());
            if (value == null) {
                value = ChannelKind.createRecord(context, tvSettings, null, sourceId.intValue());
                if (value == null) {
                    continue;
                }
                sourceMap.put(sourceId.intValue(), value);
            }
            // The set starts from the source's stored channel, not from the database record's
            // categories.
            final app.iptv.model.Channel channel2 = value.getChannelDetails().getChannel(channelId);
            final HashSet<String> set = new HashSet<String>();
            if (channel2 != null && channel2.getCategories() != null) {
                Collections.addAll(set, channel2.getCategories());
            }
            if (b) {
                set.add(category.categoryId);
            }
            else {
                set.remove(category.categoryId);
            }
            final app.iptv.model.Channel build;
            if (channel2 != null) {
                final app.iptv.model.Channel.Builder channelBuilder = app.iptv.model.Channel.toBuilder(channel2);
                channelBuilder.categories = (set.size() > 0) ? set.toArray(new String[0]) : null;
                build = channelBuilder.build();
            }
            else {
                // No stored channel for this channelId: a new one is created carrying only the
                // categories.
                final String[] channelCategories = (set.size() > 0) ? set.toArray(new String[0]) : null;
                build = new app.iptv.model.Channel(null, null, null, null, null, null, null, null, channelCategories, null,
                        null, null, null, null, null);
            }
            value.getChannelDetails().getChannels().put(channelId, build);
            value.saveChannelDetails();
            if (b) {
                // A link row is inserted only when the record does not yet list the category;
                // unlike the movie and series paths, an existing link is left unchanged.
                if (categories == null || !Arrays.asList(categories).contains(category.categoryId)) {
                    final Uri uri2 = ChannelToCategoryContract.CONTENT_URI;
                    final Long categoryRowId = new RecordingRecordBuilder().categoryId = category.id;
                    final ContentValues contentValues3 = new ContentValues();
                    contentValues3.put("category_id", categoryRowId);
                    contentValues3.put("channel_id", rowId);
                    contentResolver.insert(uri2, contentValues3);
                }
            }
            else {
                // Removal deletes the link selected by the category_id and channel_id query
                // parameters on the link table's URI.
                final long categoryRowId = category.id;
                final long channelRowId = rowId;
                contentResolver.delete(ChannelToCategoryContract.CONTENT_URI.buildUpon()
                        .appendQueryParameter("category_id", String.valueOf(categoryRowId))
                        .appendQueryParameter("channel_id", String.valueOf(channelRowId)).build(), null, null);
            }
            // Same merge as for movies: the source's set plus the record's categories, with the
            // category removed again when b is false.
            if (categories != null) {
                Collections.addAll(set, categories);
                if (!b) {
                    set.remove(category.categoryId);
                }
            }
            final Channel.Builder recordBuilder = new ChannelDao.ChannelRecordBuilder().from(channel);
            recordBuilder.categories = (set.size() > 0) ? set.toArray(new String[0]) : null;
            final Channel build2 = recordBuilder.build();
            final Uri uri3 = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, build2.id);
            final ContentValues contentValues4 = new ContentValues();
            // Written as a comma-joined string, or null when no categories remain.
            contentValues4.put("categories", (build2.categories != null) ? TextUtils.join(",", build2.categories) : null);
            contentResolver.update(uri3, contentValues4, null, null);
            list.add(build2);
        }
        return list;
    }

    /**
     * Series counterpart of updateMovieFavorite with the same order of steps: edit and save the
     * source's stored Series, then refresh, insert or delete the series-to-category link, then
     * rewrite the series row's categories. Returns null when context, series or category is null,
     * or when no source can be created.
     */
    public static Series updateSeriesFavorite(final Context context, final Series series, final SeriesCategory category, final boolean b) {
        Series seriesBuild = null;
        if ((context != null) && (series != null)) {
            final Series series2 = series;
            final Long id = series2.id;
            final String[] categories = series2.categories;
            final String seriesId2 = series2.seriesId;
            if (category != null) {
                final SeriesCategory seriesCategory = category;
                final Long id2 = seriesCategory.id;
                final String seriesCategoryId = seriesCategory.seriesCategoryId;
                final TvSettings tvSettings = new TvSettings(context);
                final ContentResolver contentResolver = context.getContentResolver();
                final EpgSource source = ChannelKind.createRecord(context, tvSettings, null, series.sourceId.intValue());
                if (source != null) {
                    final app.iptv.model.Series series3 = source.getSeriesRules().getSeriesById(seriesId2);
                    final HashSet<String> set = new HashSet<String>();
                    if (series3 != null && series3.getCategories() != null) {
                        Collections.addAll(set, series3.getCategories());
                    }

                    if (b) {
                        set.add(seriesCategoryId);
                    }
                    else {
                        set.remove(seriesCategoryId);
                    }

                    final app.iptv.model.Series build;
                    if (series3 != null) {
                        final app.iptv.model.Series.SeriesBuilder seriesBuilder = app.iptv.model.Series.toBuilder(series3);
                        seriesBuilder.categories = (!set.isEmpty()) ? set.toArray(new String[0]) : null;
                        build = seriesBuilder.build();
                    }
                    else {
                        // No stored Series for this id: a new one is created carrying only the
                        // categories.
                        final String[] seriesCategories = (!set.isEmpty()) ? set.toArray(new String[0]) : null;
                        build = new app.iptv.model.Series(null, seriesCategories, null, null, null, null, null, null, null, null,
                                null, null, null, null, null, null, null, null);
                    }
                    source.getSeriesRules().getSeries().put(seriesId2, build);
                    source.saveSeriesRules();
                    if (b) {
                        // An existing link only gets its timestamp refreshed; a missing one is
                        // inserted with null page and sort.
                        if (categories != null && Arrays.asList(categories).contains(seriesCategoryId)) {
                            final Uri uri = SeriesToCategoryContract.buildSeriesToCategoryUri(id2, id, null);
                            final ContentValues contentValues2 = new ContentValues();
                            contentValues2.put("timestamp", System.currentTimeMillis());
                            contentResolver.update(uri, contentValues2, null, null);
                        }
                        else {
                            final Uri uri = SeriesToCategoryContract.seriesToCategoryUri;
                            final Long timestamp = System.currentTimeMillis();
                            final ContentValues contentValues = new ContentValues();
                            contentValues.put("series_category_id", id2);
                            contentValues.put("series_id", id);
                            contentValues.put("page", (Integer) null);
                            contentValues.put("sort", (Integer) null);
                            contentValues.put("timestamp", timestamp);
                            contentResolver.insert(uri, contentValues);
                        }
                    }
                    else {
                        contentResolver.delete(SeriesToCategoryContract.buildSeriesToCategoryUri(id2, id, null), null, null);
                    }

                    // The record's categories are merged in, and the category is removed again
                    // when b is false, because the record's array may still hold it.
                    if (categories != null) {
                        Collections.addAll(set, categories);
                        if (!b) {
                            set.remove(seriesCategoryId);
                        }
                    }

                    final Series.SeriesBuilder recordBuilder = Series.toBuilder(series);
                    recordBuilder.categories = (!set.isEmpty()) ? set.toArray(new String[0]) : null;
                    seriesBuild = recordBuilder.build();
                    final Uri uri2 = ContentUris.withAppendedId(SeriesContract.seriesUri, seriesBuild.id);
                    final ContentValues contentValues3 = new ContentValues();
                    contentValues3.put("categories", (seriesBuild.categories != null) ? TextUtils.join(",", seriesBuild.categories) : null);
                    contentResolver.update(uri2, contentValues3, null, null);

                }
            }
        }
        return seriesBuild;
    }

    /**
     * Applies the editor to both the source's stored Movie and the database record, saves the
     * source's details, then writes the whole edited record back to its row. Returns null when
     * source is null; movie must not be null. The row updated is the edited record's rowId.
     */
    public static MovieRecord updateMovieEntry(final EpgSource source, final MovieRecord movie, final CategoryEditor categoryEditor) {
        final String watchTime = movie.movieId;
        if (source != null) {
            final Movie movie2 = source.getProgramDetails().getMovie(watchTime);
            final Movie build = (movie2 != null) ? categoryEditor.editMovie(Movie.toBuilder(movie2)) : categoryEditor.editMovie(new Movie.Builder());
            final MovieRecord movieRecord = categoryEditor.editMovieRecord(MovieRecord.toBuilder(movie));
            source.getProgramDetails().getMovies().put(watchTime, build);
            source.saveProgramDetails();
            source.getContext().getContentResolver().update(ContentUris.withAppendedId(MovieContract.movieUri, movieRecord.rowId),
                    MovieRecord.toContentValues(movieRecord), null, null);
            return movieRecord;
        }
        return null;
    }

    /**
     * Applies the editor to the source's episode override and to a copy of episode, stores the
     * override, persists the store through settings, then writes the edited Episode to its row.
     * Returns null when programRecord is null; episode must not be null.
     */
    public static Episode updateEpisode(final EpgSource programRecord, final Episode episode, final EpisodeEditor episodeEditor) {
        if (programRecord != null) {
            final SeriesEpisodeStore store = programRecord.getProviderConfig();
            final String seriesEpisodeId = episode.seriesEpisodeId;
            final SeriesEpisode existing = store.getSeriesEpisode(seriesEpisodeId);
            final SeriesEpisode build = (existing != null) ? episodeEditor.editSeriesEpisode(SeriesEpisode.toBuilder(existing)) : episodeEditor.editSeriesEpisode(new SeriesEpisode.SeriesEpisodeBuilder());
            // The builder is filled field by field from episode, so the editor sees every current
            // value and changes only what it sets.
            final Episode.EpisodeBuilder episodeBuilder = new Episode.EpisodeBuilder();
            episodeBuilder.id = episode.id;
            episodeBuilder.seriesEpisodeId = seriesEpisodeId;
            episodeBuilder.seriesId = episode.seriesId;
            episodeBuilder.season = episode.season;
            episodeBuilder.episodeNum = episode.episodeNum;
            episodeBuilder.title = episode.title;
            episodeBuilder.description = episode.description;
            episodeBuilder.runtime(episode.runtime);
            episodeBuilder.releaseDate = episode.releaseDate;
            episodeBuilder.reviewRating = episode.reviewRating;
            episodeBuilder.image = episode.image;
            episodeBuilder.url = episode.url;
            episodeBuilder.flags = episode.flags;
            episodeBuilder.tmdbId = episode.tmdbId;
            episodeBuilder.watched = episode.watched;
            episodeBuilder.watchedTime(episode.watchedTime);
            episodeBuilder.playbackPosition(episode.playbackPosition);
            final Episode episode2 = episodeEditor.editEpisode(episodeBuilder);
            programRecord.getProviderConfig().getSeriesEpisodes().put(seriesEpisodeId, build);
            final int providerId = programRecord.providerId;
            final SeriesEpisodeStore providerConfig = programRecord.providerConfig;
            // After removeEmpty(), the store is written to settings as JSON when it has episodes. Otherwise
            // the override for this provider is cleared with null.
            if (providerConfig != null) {
                providerConfig.removeEmpty();
                if (programRecord.providerConfig.hasSeriesEpisodes()) {
                    final String json = new JsonParser().toJson(programRecord.providerConfig);
                    programRecord.getSettings().setSeriesEpisodeOverride(providerId, json);
                }
                else {
                    programRecord.getSettings().setSeriesEpisodeOverride(providerId, null);
                }
            }
            // The row is chosen by the edited episode's id, so an editor that changes id updates a
            // different row.
            programRecord.getContext().getContentResolver().update(ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, episode2.id), Episode.toContentValues(episode2), null, null);
            return episode2;
        }
        return null;
    }

}
