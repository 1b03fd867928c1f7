/*
 * Runs one synchronization pass that copies channels, categories, channel-to-category links and
 * guide programs from the configured EPG sources into content-provider tables. run picks the
 * stages from syncType. Categories come first, then each source's channels are diffed, then either
 * one channel's guide is refreshed or the links are rebuilt and every source's guide is synced.
 * Every stage fills queues of ContentProviderOperations (updates, deletes) and ContentValues
 * (inserts), held in SparseArrayCompats keyed by source id and written in chunks sized by the
 * static BatchSize fields. sourceResults keeps a success flag per source across stages, so a
 * source that failed earlier is skipped later, and cancellation is checked through isAborted
 * between items.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.collection.SparseArrayCompat;

import app.settings.TvSettings;

import app.db.CategoryContract;
import app.db.ChannelContract;
import app.db.ChannelToCategoryContract;
import app.db.ProgramContract;

import app.epg.db.CategoryDao;
import app.epg.db.ChannelDao;
import app.epg.db.ProgramMapper;
import app.epg.db.RecordingRecordBuilder;

import app.epg2.EpgSource;

import app.epg.MultiAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import logging.LogHelper;

import app.iptv.model.ChannelList;
import app.iptv.model.ChannelRegistry;
import app.iptv.model.Program;
import app.iptv.model.Tag;
import app.iptv.model.TagRegistry;

import app.settings2.DeviceUtils;

import app.tvrating.TvRatingManager;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.ContentItem;
import app.catalog.provider.Recording;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.TvRepository;

import app.contenturi.ScheduleContract;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

import app.sourcefactory.ChannelKind;

import app.settings2.Availability;

import tasks.ChannelProgressThrottle;
import tasks.ChannelSyncCallback;
import tasks.ChannelSyncCallbackAlt;
import tasks.ChannelSyncCallbackNoCache;
import tasks.ListCallable;

/**
 * The request parameters are final and set in the constructor. progressReporter is public and can
 * be attached before the thread starts. It is read afresh at each report, so leaving it null turns
 * off all progress output without affecting the writes.
 */
public class TvContentSyncThread extends Thread implements Runnable
{
    /**
     * Checked by isAborted. A null handle means the pass can't be cancelled and runs to the end.
     */
    public final Availability cancelHandle;

    public final Context context;

    /**
     * When true, applyChannelUpdate queues an update for every stored channel even if nothing
     * changed. flushChannelBatches also raises the channel batch sizes to 10000.
     */
    public final boolean sonyFix;

    /**
     * Used by isSourceFresh as the reference time, so freshness is measured from when this object
     * was created, not from when run starts.
     */
    public final long startTime;

    /**
     * Filled on the first isSourceFresh call from the synchronization-interval setting and reused
     * for the rest of the pass.
     */
    public Long syncInterval;

    /**
     * These are the chunk sizes passed to ContentHelper for each table. The channel and program
     * pairs are also the thresholds at which queued work is flushed early. They are static and
     * mutable, so a change made by one instance, as in flushChannelBatches, holds for every later
     * instance in the process.
     */
    public static final ContentHelper.BatchSize categoryOpsCache = new ContentHelper.BatchSize(1000);

    public static final ContentHelper.BatchSize categoryValuesCache = new ContentHelper.BatchSize(100);

    public static final ContentHelper.BatchSize channelCategoryValuesCache = new ContentHelper.BatchSize(1000);

    public static final ContentHelper.BatchSize channelCategoryOpsCache = new ContentHelper.BatchSize(100);

    /**
     * Also the insert threshold in run's channel loop: once 1000 values are queued across all
     * sources, flushChannelBatches runs.
     */
    public static final ContentHelper.BatchSize channelValuesCache = new ContentHelper.BatchSize(1000);

    /**
     * Also the operation threshold in run's channel loop: once 100 operations are queued across
     * all sources, both channel queues are flushed.
     */
    public static final ContentHelper.BatchSize channelOpsCache = new ContentHelper.BatchSize(100);

    /**
     * syncChannelPrograms flushes program inserts once 1000 are queued across all sources
     * together.
     */
    public static final ContentHelper.BatchSize programValuesCache = new ContentHelper.BatchSize(1000);

    /**
     * syncChannelPrograms flushes program operations once 500 are queued across all sources
     * together.
     */
    public static final ContentHelper.BatchSize programOpsCache = new ContentHelper.BatchSize(500);

    // Provided parameters
    public final int syncType;

    /**
     * Bit flags. When every bit of MultiAdapter.getLibraryVersion() is set, logotypes are counted
     * for progress.
     */
    public final int syncOptions;

    /**
     * When true, run clears the stored last-sync time of every source it can create before
     * syncing, which changes what isSourceFresh reports.
     */
    public final boolean clearLastUpdate;

    /**
     * When true, run asks every source it can create to clear its cache before any stage begins.
     */
    public final boolean clearSourceData;

    /**
     * Together with channelId, selects the single channel handled by sync types 2 and 3.
     */
    public final Integer sourceId;

    public final String channelId;

    /**
     * Row id of a single channel. Types 2 and 3 use it when sourceId or channelId is null.
     */
    public final Long rowId;

    public ChannelProgressThrottle progressReporter;

    // Sync results
    public final HashMap<Integer, Boolean> sourceResults = new HashMap<>();

    // Common service references
    public final LogHelper logger;

    public final ContentResolver resolver;

    public final TvSettings settings;

    // Progress counters
    public final SparseIntArray channelProgress = new SparseIntArray();

    /**
     * Per-source running count that reportLogotypeCount publishes under the key logotypes_<source
     * id>. It is cleared when the channel stage starts.
     */
    public final SparseIntArray logotypeProgress = new SparseIntArray();

    /**
     * Per-source program count. Unchanged programs are counted as they are compared, and the flush
     * methods add applied operations and inserted rows. It is cleared when syncEpgForSource
     * starts.
     */
    public final SparseIntArray epgProgress = new SparseIntArray();

    /**
     * Only stores the request and obtains the resolver and settings. No provider work happens
     * until run.
     */
    public TvContentSyncThread(Context context, LogHelper logger, int syncType, int syncOptions,
                               boolean clearLastUpdate, boolean clearSourceData,
                               Integer sourceId, String channelId, Long rowId, Availability cancelHandle)
    {
        this.startTime = System.currentTimeMillis();

        this.context = context;
        this.logger = logger;
        this.syncType = syncType;
        this.syncOptions = syncOptions;
        this.clearLastUpdate = clearLastUpdate;
        this.clearSourceData = clearSourceData;
        this.sourceId = sourceId;
        this.channelId = channelId;
        this.rowId = rowId;
        this.cancelHandle = cancelHandle;

        this.resolver = context.getContentResolver();
        this.settings = new TvSettings(context);

        // The flag is read once here, so changing the preference during a pass has no effect on
        // this instance.
        this.sonyFix = settings.preferences.getBoolean("use_sony_fix", false);
    }

    /**
     * Wraps the source's getChannels call in a RetryTask so that syncCategories can run it through
     * execute. syncCategories adds the result to its category list as a Collection of Tag.
     */
    public static final class SourceCallable extends EpgSource.RetryTask {

        public final EpgSource source;

        public SourceCallable(EpgSource source)
        {
            this.source = source;
        }

        @Override
        public final Object call() throws IOException, InterruptedException, TimeoutException
        {
            return this.source.getChannels();
        }
    }

    /**
     * Queues a two-column update (logotype and last_updated) for one channel row. This happens
     * only when the stored logotype is missing or the provider's override setting is on, and the
     * new logotype is non-null and different. Example: stored null and new a.png queues an update
     * and, with the option bit set, counts one logotype. Stored a.png without the override queues
     * nothing.
     */
    public static void updateChannelLogotype(TvContentSyncThread syncThread, Channel.ChannelInfo channelInfo,
                                             String logotype, SparseArrayCompat ops)
    {
        int providerId = channelInfo.sourceId.intValue();
        String currentLogotype = channelInfo.logotype;
        if ((currentLogotype == null || Boolean.TRUE.equals(syncThread.settings.isLogotypeOverride(providerId)))
                && logotype != null && !Objects.equals(currentLogotype, logotype)) {
            // A per-source operation list is created on first use. Every SparseArrayCompat queue
            // in this class follows this same lazy pattern.
            if (ops.get(providerId) == null) {
                ops.put(providerId, new ArrayList<>());
            }
            List operations = (List) ops.get(providerId);
            long id = channelInfo.rowId;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id));
            ContentValues values = new ContentValues();
            values.put("logotype", logotype);
            values.put("last_updated", Long.valueOf(System.currentTimeMillis()));
            operations.add(builder.withValues(values).build());
            // Only channels that had no logotype before are counted here.
            if ((syncThread.syncOptions & MultiAdapter.getLibraryVersion()) == MultiAdapter.getLibraryVersion()
                    && currentLogotype == null) {
                syncThread.reportLogotypeCount(providerId);
            }
        }
    }

    /**
     * Increments the provider's logotype counter, writes it into the reporter's result holder as
     * logotypes_<providerId>, and asks the reporter to schedule an update. It does nothing when no
     * reporter is attached. The first call for a provider stores 1, detected through the -1
     * default of SparseIntArray.get.
     */
    public final void reportLogotypeCount(int providerId) {
        ChannelProgressThrottle reporter = progressReporter;
        if (reporter != null) {
            // The increment and the publish run under the reporter's monitor, so two callers can't
            // interleave and lose a count.
            synchronized (reporter) {
                if (logotypeProgress.get(providerId, -1) == -1) {
                    logotypeProgress.put(providerId, 1);
                } else {
                    logotypeProgress.put(providerId, logotypeProgress.get(providerId) + 1);
                }
                ChannelProgressThrottle current = progressReporter;
                int count = logotypeProgress.get(providerId);
                current.service.resultHolder.putInt("logotypes_" + providerId, count);
                current.scheduleUpdate();
            }
        }
    }

    /**
     * Turns a channel reported by the source into a Channel record and passes it, with the stored
     * record, to applyChannelUpdate. The stored record is null when the channel is new. index
     * becomes sortIndex, so the position in the source's list sets the channel order.
     */
    public final void syncChannel(EpgSource source, app.iptv.model.Channel channelInfo, Channel channelRecord, Integer index,
                                  SparseArrayCompat ops,
                                  SparseArrayCompat values)
    {
        Channel.Builder builder = new ChannelDao.ChannelRecordBuilder();
        context.getPackageName();
        // A missing browsable flag counts as browsable. Only an explicit FALSE gives 0.
        builder.browsable = !Boolean.FALSE.equals(channelInfo.getBrowsable()) ? 1 : 0;
        builder.displayName = channelInfo.getName();
        builder.displayNumber = channelInfo.getNumber();
        builder.channelId = channelInfo.getChannelId();
        builder.contentRating = channelInfo.getContentRating();
        builder.sourceId = (long) source.providerId;
        // An empty array, or an array holding one null entry, is stored as null. Example: {null}
        // gives null, while {News} and {null, Kids} are kept as they are.
        builder.categories = channelInfo.getCategories() != null && channelInfo.getCategories().length > 0
                && (channelInfo.getCategories().length > 1 || channelInfo.getCategories()[0] != null)
                ? channelInfo.getCategories() : null;
        builder.recordingProhibited = channelInfo.getRecordingProhibited();
        builder.timeshiftProhibited = channelInfo.getTimeshiftProhibited();

        Channel.Builder builder2 = builder.logotype(channelInfo.getLogotype());
        builder2.epgId = channelInfo.getEpgId();
        builder2.logotypeStyle = channelInfo.getLogotypeStyle();
        Integer catchupDays = channelInfo.getCatchupDays();
        // Zero or negative catch-up days are stored as null, so 0 and -1 both mean no catch-up.
        builder2.catchupDays = catchupDays != null && catchupDays.intValue() > 0 ? catchupDays : null;
        builder2.epgShiftTime = channelInfo.getEpgShiftTime();
        builder2.sortIndex = index;
        builder2.sortOrder = channelInfo.getSortOrder();

        applyChannelUpdate(source, builder2.build(), channelRecord, ops, values);
    }

    /**
     * Applies the source's per-channel override data to the new record. It then queues an insert
     * when there is no stored record, or an update when the rebuilt record differs from the stored
     * one. Channels left unchanged are counted as progress immediately, because
     * flushChannelBatches only counts operations it applies and rows it inserts.
     */
    public final void applyChannelUpdate(EpgSource source, Channel channelRecordNew, Channel channelRecord,
                                         SparseArrayCompat ops,
                                         SparseArrayCompat values)
    {
        Channel.Builder editor = new ChannelDao.ChannelRecordBuilder().from(channelRecordNew);

        ChannelRegistry existingChannelLookup = source.getChannelDetails();
        int providerId = source.providerId;

        // Overrides are found by the source's channel id. Each non-null override field replaces
        // the source value, and an empty logotype is ignored.
        app.iptv.model.Channel cachedInfo = existingChannelLookup.getChannel(channelRecordNew.channelId);
        if (cachedInfo != null) {
            if (cachedInfo.getContentRating() != null) {
                editor.contentRating = cachedInfo.getContentRating();
            }
            if (cachedInfo.getNumber() != null) {
                editor.displayNumber = cachedInfo.getNumber();
            }
            if (cachedInfo.getName() != null) {
                editor.displayName = cachedInfo.getName();
            }
            if (!TextUtils.isEmpty(cachedInfo.getLogotype())) {
                editor.logotype(cachedInfo.getLogotype());
            }
            if (cachedInfo.getEpgId() != null) {
                editor.epgId = cachedInfo.getEpgId();
            }
            if (cachedInfo.getLogotypeStyle() != null) {
                editor.logotypeStyle = cachedInfo.getLogotypeStyle();
            }
            // Categories are merged, not replaced. The union of the source and override names goes
            // through a HashSet, so duplicates collapse and order is lost. Example: {News, Sport}
            // plus {Sport, Local} gives three names in no fixed order.
            if (cachedInfo.getCategories() != null) {
                HashSet<String> categories = new HashSet<>();
                String[] currentCategories = channelRecordNew.categories;
                if (currentCategories != null) {
                    Collections.addAll(categories, currentCategories);
                }
                if (cachedInfo.getCategories() != null) {
                    Collections.addAll(categories, cachedInfo.getCategories());
                }
                Object[] catArray = categories.toArray();
                String[] strings = Arrays.copyOf(catArray, catArray.length, String[].class);
                editor.categories = strings;
            }
            if (cachedInfo.getEpgShiftTime() != null) {
                editor.epgShiftTime = cachedInfo.getEpgShiftTime();
            }
            if (cachedInfo.getRecordingProhibited() != null) {
                editor.recordingProhibited = Boolean.TRUE.equals(cachedInfo.getRecordingProhibited());
            }
            if (cachedInfo.getBrowsable() != null) {
                editor.browsable = Boolean.TRUE.equals(cachedInfo.getBrowsable()) ? 1 : 0;
            }
            if (cachedInfo.getTimeshiftProhibited() != null) {
                editor.timeshiftProhibited = cachedInfo.getTimeshiftProhibited();
            }
        }

        LibUtils.getInstance();
        LibUtils.validate();
        LibUtils.getInstance();
        LibUtils.validate();

        // A new channel goes into its source's insert values. The branch that builds it does not
        // set lastUpdated.
        if (channelRecord == null) {
            if (values.get(providerId) == null) {
                values.put(providerId, new ArrayList<>());
            }
            ((List) values.get(providerId)).add(ChannelDao.toContentValues(editor.build()));
        }
        else {
            editor.lastUpdated = System.currentTimeMillis();
            Channel updatedRecord = editor.build();
            // With sonyFix, an update is queued even when the records are equal, so every existing
            // channel is rewritten on each pass.
            if (!updatedRecord.equals(channelRecord) || sonyFix) {
                if (ops.get(providerId) == null) {
                    ops.put(providerId, new ArrayList<>());
                }
                List operations = (List) ops.get(providerId);
                long id = channelRecord.id;
                operations.add(ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id))
                        .withValues(ChannelDao.toContentValues(updatedRecord))
                        .build());
            }
            else if (progressReporter != null) {
                // Counted here because an unchanged channel creates no operation, and
                // flushChannelBatches is where all other channels are counted.
                if (channelProgress.get(providerId, -1) == -1) {
                    channelProgress.put(providerId, 1);
                }
                else {
                    channelProgress.put(providerId, channelProgress.get(providerId) + 1);
                }
                progressReporter.setChannelCount(providerId, channelProgress.get(providerId));
            }
        }

        // Insert logotype progress callback
        if ((syncOptions & MultiAdapter.getLibraryVersion()) == MultiAdapter.getLibraryVersion()) {
            // Counts every channel whose final logotype is non-empty, whether it was inserted,
            // updated or unchanged.
            String logotype = editor.build().logotype;
            if (!TextUtils.isEmpty(logotype)) {
                reportLogotypeCount(providerId);
            }
        }
    }

    /**
     * Diffs the programs delivered for one channel against the programs stored for it, and queues
     * deletes, updates and inserts under the channel's source id. Both lists are walked with two
     * indexes in one merge pass. A stored program is paired only while it starts before the
     * current new program ends, so the pairing only works when both lists are in start-time order.
     * When either queue reaches its threshold, it is flushed at once.
     */
    public static void syncChannelPrograms(TvContentSyncThread syncThread,
                                           TvRepository existingLookup,
                                           Channel.ChannelInfo channelInfo,
                                           ArrayList programs,
                                           boolean cacheEnabled,
                                           SparseArrayCompat ops,
                                           SparseArrayCompat values)
    {
        String channelId = channelInfo.channelId;
        Long id = channelInfo.rowId;
        Context context = syncThread.context;
        SparseIntArray progress = syncThread.epgProgress;

        try {
            // Catch-up days decide how long past programs are kept. When the value is null, any
            // program that has already ended may be removed.
            Integer days = channelInfo.catchupDays;

            long channelRowId = id;
            // The programs stored for this channel row, read through the channel-scoped program
            // URI.
            ArrayList programListCache = existingLookup.queryRecordings(
                    ContentUris.withAppendedId(ProgramContract.channelUri, channelRowId), null, null);

            int providerId = channelInfo.sourceId.intValue();
            // recordable is 0 when recording is enabled for the provider and the channel does not
            // prohibit recording, otherwise 1. A null flag counts as not prohibited.
            long recordable = syncThread.settings.isRecordingEnabled(providerId)
                    && !Boolean.TRUE.equals(channelInfo.recordingProhibited) ? 0L : 1L;

            long currentTime = System.currentTimeMillis();

            int itProgram = 0;
            int itCached = 0;
            // Stops early on abort. Programs not yet reached are neither inserted nor counted.
            while (itProgram < programs.size() && !syncThread.isAborted()) {
                Program p = (Program) programs.get(itProgram);

                ContentItem.ContentItemBuilder programBuilder = new ProgramMapper.ProgramBuilder();
                context.getPackageName();
                programBuilder.channelId = id;
                programBuilder.movieId = channelId;
                String programId = p.programId;
                String subtitle = p.episodeTitle;
                String[] genres = p.genres;
                String description = p.description;
                programBuilder.contentId = programId;
                programBuilder.categoryId = (long) providerId;
                programBuilder.title = p.title;
                programBuilder.posterArtUri = description;

                String encoded;
                if (genres.length > 0) {
                    encoded = TvContract.Programs.Genres.encode(genres);
                } else {
                    encoded = null;
                }
                if (encoded != null) {
                    programBuilder.genres = TvContract.Programs.Genres.decode(encoded);
                } else {
                    programBuilder.genres = null;
                }
                String broadcastEncoded;
                if (genres.length > 0) {
                    broadcastEncoded = TvContract.Programs.Genres.encode(genres);
                } else {
                    broadcastEncoded = null;
                }
                if (broadcastEncoded != null) {
                    programBuilder.cast = TvContract.Programs.Genres.decode(broadcastEncoded);
                } else {
                    programBuilder.cast = null;
                }

                // sortKey holds the start and durationMillis holds start plus duration, which the
                // code below uses as the end time. Example: start 1,000,000 and duration 1,800,000
                // give 2,800,000.
                programBuilder.durationMillis = (programBuilder.sortKey = p.startTime) + p.duration;

                // The subtitle is dropped when the description already starts with it
                if (subtitle == null || description == null || description.startsWith(subtitle)) {
                    subtitle = null;
                }
                programBuilder.description = subtitle;

                ContentItem.ContentItemBuilder temp2 = programBuilder.setEndTime(p.episode).setStartTime(p.season);
                temp2.trailerUri = TvRatingManager.getInstance().getRatingForCode(p.contentRating);
                temp2.intentUri = p.reviewRating;
                temp2.watchNext = p.catchup;
                temp2.internalProviderId = p.catchupId;
                temp2.previewVideoUri = p.imageUrl;
                temp2.lastPlaybackPosition = recordable;
                ContentItem programRecordNew = temp2.build();

                Long start = programRecordNew.sortKey;

                // A stored program is considered only while it starts before the new program ends.
                // Otherwise the new program has no stored counterpart and goes to the insert
                // branch.
                if (itCached < programListCache.size()
                        && ((ContentItem) programListCache.get(itCached)).sortKey < programRecordNew.durationMillis) {
                    ContentItem programRecord = (ContentItem) programListCache.get(itCached);
                    String idA = programRecordNew.contentId;
                    String idB = programRecord.contentId;
                    Long rowId = programRecord.rowId;
                    Long end = programRecord.durationMillis;

                    // A different id and a different start mean the stored program is not this
                    // one, so it is either deleted or kept. Only the stored index advances, so the
                    // same new program is then compared with the next stored one.
                    if (!idA.equals(idB) && !start.equals(programRecord.sortKey)) {
                        // The stored program is deleted when caching is off, when it ends after
                        // the new program starts, when it has ended and there is no catch-up
                        // window, when it ended before the window, or when its title is the
                        // padding text. Example: with caching on, 7 days, no overlap and an end 8
                        // days ago, it is deleted. With an end 3 days ago it is kept as catch-up
                        // history.
                        if (!cacheEnabled || end > start || days == null && end < currentTime || (days != null
                                && end < currentTime - TimeUnit.DAYS.toMillis(days.intValue())
                                || context.getString(R.string.epg_padding_program).equals(programRecord.title))) {
                            if (ops.get(providerId) == null) {
                                ops.put(providerId, new ArrayList<>());
                            }
                            List operations = (List) ops.get(providerId);
                            long deleteId = rowId;
                            operations.add(ContentProviderOperation.newDelete(
                                    ContentUris.withAppendedId(ProgramContract.CONTENT_URI, deleteId)).build());
                        }
                        itCached++;
                    }
                    else {
                        // The same id or the same start counts as a match. The stored row is
                        // updated only if some field differs, and both indexes advance.
                        if (!programRecordNew.equals(programRecord)) {
                            if (ops.get(providerId) == null) {
                                ops.put(providerId, new ArrayList<>());
                            }
                            List operations = (List) ops.get(providerId);
                            long updateId = rowId;
                            operations.add(ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(ProgramContract.CONTENT_URI, updateId))
                                    .withValues(ProgramMapper.toContentValues(programRecordNew))
                                    .build());
                        }
                        else if (syncThread.progressReporter != null) {
                            // Unchanged matches are counted here because they create no operation
                            // for a later flush to count.
                            if (progress.get(providerId, -1) == -1) {
                                progress.put(providerId, 1);
                            }
                            else {
                                progress.put(providerId, progress.get(providerId) + 1);
                            }
                            syncThread.progressReporter.setProgramCount(providerId, progress.get(providerId));
                        }
                        itProgram++;
                        itCached++;
                    }
                }
                else {
                    // Inserts carry no row id; the rows are created when flushProgramValues runs.
                    if (values.get(providerId) == null) {
                        values.put(providerId, new ArrayList<>());
                    }
                    ((List) values.get(providerId)).add(ProgramMapper.toContentValues(programRecordNew));
                    itProgram++;
                }
            }
            // With caching off and an empty delivery, the loop above never runs. Every stored
            // program of the channel is therefore queued for deletion here.
            if (!cacheEnabled && programs.isEmpty() && !programListCache.isEmpty()) {
                for (ContentItem programRecord : (ArrayList<ContentItem>) programListCache) {
                    if (ops.get(providerId) == null) {
                        ops.put(providerId, new ArrayList<>());
                    }
                    List operations = (List) ops.get(providerId);
                    long deleteId = programRecord.rowId;
                    operations.add(ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(ProgramContract.CONTENT_URI, deleteId)).build());
                }
            }
            // Thresholds are checked across all sources together, so one channel can flush queue
            // entries that other channels added.
            int opsCount = 0;
            for (int i1 = 0; i1 < ops.size(); ++i1) {
                opsCount += ((List) ops.valueAt(i1)).size();
            }
            if (opsCount >= programOpsCache.batchSize) {
                syncThread.flushProgramOperations(ops);
            }
            int valuesCount = 0;
            for (int i2 = 0; i2 < values.size(); ++i2) {
                valuesCount += ((List) values.valueAt(i2)).size();
            }
            if (valuesCount >= programValuesCache.batchSize) {
                syncThread.flushProgramValues(values);
            }
        } catch (Exception e) {
            // Only this channel is abandoned. Operations already queued for it stay in the shared
            // queues and are written by a later flush.
            LogHelper.error("se.elvinix.tvlibrary.core.data.c", "Error while synchronizing channel " + channelId, e);
        }
    }

    public synchronized void onSyncFinished(Map<Integer, Boolean> map)
    {
        // The sync time in the monitor is updated only for sync types 1, 2 and 3.
        int type = this.syncType;
        if (type == 1 || type == 2 || type == 3) {
            EpgSyncService.EpgSyncMonitor.getInstance().updateSyncTime();
        }
    }

    /**
     * Returns what the cancel handle's isAvailable reports, or false when there is no handle. Each
     * loop in this class checks it between items.
     */
    public final boolean isAborted()
    {
        Availability handle = this.cancelHandle;
        if (handle != null) {
            return handle.isAvailable();
        }
        return false;
    }

    /**
     * Returns true when the source has a recorded last sync and less time than the interval has
     * passed between that sync and startTime. An interval setting of 0 is replaced by 86400000 ms
     * (24 hours). Example: with a 24 h interval and a last sync 3 h before startTime, the result
     * is true. A last sync of 0 gives false, and so does a negative interval.
     */
    public final boolean isSourceFresh(int sourceId) {
        // The setting is read only on the first call. Later calls reuse syncInterval, including
        // the 24-hour replacement.
        if (syncInterval == null && (syncInterval = Long.valueOf(settings.getSynchronizationInterval(86400000L))).longValue() == 0L) {
            syncInterval = 86400000L;
        }
        long lastSync = settings.getLastSync(sourceId, 0L);
        return (lastSync != 0L && syncInterval > 0L && startTime - lastSync < syncInterval);
    }

    /**
     * Guide stage. For each configured source that is not fresh, it loads the source's stored
     * channels and asks the source to deliver programs to a ChannelSyncCallback that is given the
     * program queues. It then passes the ids of this source's recording schedules to the source.
     * Fresh sources only have their stored program count reported. Each source's outcome is
     * written to sourceResults, and a source already marked FALSE is skipped and marked FALSE
     * again.
     */
    public final void syncEpgForSource(SparseArrayCompat ops,
                                       ArrayList channelList,
                                       SparseArrayCompat programOps,
                                       SparseArrayCompat programValues)
    {
        if (isAborted()) {
            return;
        }

        TvRepository lookup = new TvRepository(context);

        // Counts restart at zero for this stage, so values from an earlier pass or stage don't add
        // to the guide totals.
        epgProgress.clear();

        // Channels of all sources, grouped by source, loaded when no source specific query is available
        HashMap channelLookup = null;

        for (Integer srcId : (ArrayList<Integer>) settings.getSourceIds(true)) {
            int intValue = srcId;

            if (isAborted()) {
                return;
            }

            // A fresh source is not fetched. Its stored programs are counted by stepping a cursor
            // over their ids, so progress still shows a total.
            if (isSourceFresh(intValue)) {
                if (progressReporter != null) {
                    Uri uri = ProgramContract.buildFilterUri(srcId, null, null, null, null, null);
                    if (uri != null) {
                        ContentResolver contentResolver1 = lookup.contentResolver;
                        Cursor cursor = null;
                        int nProgram = 0;

                        try {
                            cursor = contentResolver1.query(uri, new String[]{"_id"}, null, null, null);
                            while (cursor != null && cursor.moveToNext()) {
                                nProgram++;
                            }
                        }
                        finally
                        {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        progressReporter.setProgramCount(intValue, nProgram);
                    }
                }
                continue;
            }

            // Obtain the channels for the source
            try {
                // The throw jumps to the catch below, which logs the source and marks it failed.
                if (Boolean.FALSE.equals(sourceResults.get(srcId))) {
                    throw new Exception("Source already failed - skip epg");
                }
                // A source that can't be created is skipped without an entry in sourceResults.
                EpgSource source = ChannelKind.createRecord(context, settings, cancelHandle, intValue);
                if (source == null) {
                    continue;
                }
                long sourceKey = intValue;
                List cachedList;
                Uri uri = ContentUris.withAppendedId(ChannelContract.sourceUri, sourceKey);

                if (uri != null) {
                    // The stored channels for this source, narrowed by the source's display-name
                    // filter and name pattern.
                    cachedList = lookup.queryChannelInfoList(uri, settings.getChannelDisplayNameFilter(intValue),
                            settings.getChannelNamePattern(intValue));
                }
                else {
                    // Fallback when there is no source URI. All channels are read once, using the
                    // filter and pattern of the first source that needs them, and grouped by
                    // source id for the sources that follow.
                    if (channelLookup == null) {
                        channelLookup = new HashMap<>();
                        int nameFilter = settings.getChannelDisplayNameFilter(intValue);
                        Pattern namePattern = settings.getChannelNamePattern(intValue);
                        for (Channel.ChannelInfo channel : (ArrayList<Channel.ChannelInfo>) lookup.queryChannelInfoList(
                                ChannelContract.CONTENT_URI, nameFilter, namePattern)) {
                            List sourceChannels = (List) channelLookup.get(channel.sourceId);
                            if (sourceChannels == null) {
                                sourceChannels = new ArrayList<>();
                                channelLookup.put(channel.sourceId, sourceChannels);
                            }
                            sourceChannels.add(channel);
                        }
                    }
                    cachedList = (List) channelLookup.get(sourceKey);
                }

                HashMap channelInfoLookup = new HashMap<>();
                if (cachedList != null) {
                    ChannelRegistry channelLookup2 = source.getChannelDetails();

                    source.deliverPrograms(cachedList, new ChannelSyncCallback(this, channelLookup2, ops, channelList,
                            channelInfoLookup, lookup, programOps, programValues));
                }
                // Recording schedules are passed on only if the pass was not aborted while
                // programs were being delivered.
                if (!isAborted()) {

                    ArrayList scheduleRecords = new ArrayList<>();

                    // Schedules are loaded into the repository's scheduleCache and then filtered
                    // by this source's id.
                    lookup.loadSchedules(false, ScheduleContract.scheduleUri);

                    ArrayList<RecordingSchedule> records = new ArrayList<>(lookup.scheduleCache.values());

                    for (RecordingSchedule record : records) {
                        if (Objects.equals(record.sourceId, Long.valueOf(sourceKey))) {
                            scheduleRecords.add(record.scheduleId); // the schedule ids refreshTimers looks up
                        }
                    }
                    if (!scheduleRecords.isEmpty()) {
                        source.onListLoaded(1, scheduleRecords);
                    }
                }
                sourceResults.put(srcId, Boolean.TRUE);
            }
            catch (Exception e) {
                Log.w("se.elvinix.tvlibrary.core.data.c", "Error while synchronizing epg for source " + srcId, e);
                sourceResults.put(srcId, Boolean.FALSE);
            }
        }
    }

    /**
     * Counts the operations reported as progress. On API 24 and later deletes are skipped, and
     * only operations whose resolved values hold more than two entries count. Example: an update
     * from updateChannelLogotype has exactly logotype and last_updated, so it is not counted,
     * while an update with more columns is.
     */
    public static int countOperations(List ops) {
        int result = 0;
        for (ContentProviderOperation op : (List<ContentProviderOperation>) ops) {
            // ContentProviderOperation.isDelete exists only from API 24, so on older devices every
            // operation goes on to the values check.
            if (Build.VERSION.SDK_INT < 24 || !op.isDelete()) {
                ContentValues values = op.resolveValueBackReferences(null, 0);
                if (values != null && values.size() > 2) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Applies each source's queued program operations in chunks of programOpsCache, adds the
     * countable ones to epgProgress, then clears the whole queue. After an abort, the remaining
     * sources are not applied, and the queue is still cleared.
     */
    public final void flushProgramOperations(SparseArrayCompat<List<ContentProviderOperation>> ops)
    {
        // Execute batch update to tv provider
        for (int i = 0; i < ops.size(); ++i) {
            int srcId = ops.keyAt(i);
            if (isAborted()) {
                break;
            }
            int operationsCount;
            try {
                operationsCount = countOperations(ops.get(srcId));
                ContentHelper.applyBatchOperations("se.quanotec.sparkle.base", ops.get(srcId), programOpsCache, resolver, logger);
            }
            catch (Exception e) {
                operationsCount = 0;
            }

            ChannelProgressThrottle reporter = this.progressReporter;
            if (reporter != null) {
                if (epgProgress.get(srcId, -1) == -1) {
                    epgProgress.put(srcId, 0);
                }
                epgProgress.put(srcId, epgProgress.get(srcId) + operationsCount);
                reporter.setProgramCount(srcId, epgProgress.get(srcId));
            }
        }

        ops.clear();
    }

    /**
     * Bulk-inserts each source's program values and adds the row count returned by ContentHelper
     * to epgProgress. A failure counts as zero rows. The map is cleared afterwards whether or not
     * the loop finished.
     */
    public final void flushProgramValues(SparseArrayCompat<List<ContentValues>> values)
    {
        for (int i = 0; i < values.size(); i++) {
            int srcId = values.keyAt(i);
            if (isAborted()) {
                break;
            }
            int insertedRows = 0;
            try {
                insertedRows = ContentHelper.bulkInsertBatched(ProgramContract.CONTENT_URI, values.get(srcId), programValuesCache, resolver, logger);
            }
            catch (Exception e) {
            }
            ChannelProgressThrottle reporter = this.progressReporter;
            if (reporter != null) {
                if (epgProgress.get(srcId, -1) == -1) {
                    epgProgress.put(srcId, insertedRows);
                }
                else {
                    epgProgress.put(srcId, epgProgress.get(srcId) + insertedRows);
                }
                reporter.setProgramCount(srcId, epgProgress.get(srcId));
            }
        }

        values.clear();
    }

    /**
     * Writes the channel queues for each source, inserts first and then the queued updates and
     * deletes, adding what was applied to channelProgress. Both maps are emptied at the end, so
     * callers keep reusing the same instances. run calls this after the channel stage and again at
     * the end, for anything queued in ops by later stages.
     */
    public final void flushChannelBatches(SparseArrayCompat<List<ContentProviderOperation>> ops,
                                          SparseArrayCompat<List<ContentValues>> values)
    {
        // These sizes are static, so once raised here they stay at 10000 for every later pass in
        // the same process.
        if (sonyFix) {
            channelValuesCache.batchSize = 10000;
            channelOpsCache.batchSize = 10000;
        }
        for (int i = 0; i < values.size(); i++) {
            int srcId = values.keyAt(i);
            if (isAborted()) {
                break;
            }
            int insertedRows = 0;
            try {
                insertedRows = ContentHelper.bulkInsertBatched(ChannelContract.CONTENT_URI, values.get(srcId), channelValuesCache, resolver, logger);
            }
            catch (Exception e) {
            }
            ChannelProgressThrottle reporter = this.progressReporter;
            if (reporter != null) {
                if (channelProgress.get(srcId, -1) == -1) {
                    channelProgress.put(srcId, 0);
                }
                channelProgress.put(srcId, channelProgress.get(srcId) + insertedRows);
                reporter.setChannelCount(srcId, channelProgress.get(srcId));
            }
        }

        values.clear();

        // Operations run only after every source's inserts have been written.
        for (int i = 0; i < ops.size(); ++i) {
            int srcId = ops.keyAt(i);
            if (isAborted()) {
                break;
            }
            int operationsCount;
            try {
                operationsCount = countOperations(ops.get(srcId));
                ContentHelper.applyBatchOperations("se.quanotec.sparkle.base", ops.get(srcId), channelOpsCache, resolver, logger);
            }
            catch (Exception e) {
                operationsCount = 0;
            }

            ChannelProgressThrottle reporter = this.progressReporter;
            if (reporter != null) {
                if (channelProgress.get(srcId, -1) == -1) {
                    channelProgress.put(srcId, 0);
                }
                channelProgress.put(srcId, channelProgress.get(srcId) + operationsCount);
                reporter.setChannelCount(srcId, channelProgress.get(srcId));
            }
        }

        ops.clear();
    }

    /**
     * Category stage. It builds a category list for each source, plus the custom categories,
     * matches each against that source's stored categories by category id, and queues inserts and
     * updates through syncCategory. Writes happen after each source. Matched records are removed
     * from existingCategories, so whatever remains at the end is unmatched and handled by the
     * cleanup, except for sources that were skipped or failed.
     */
    public final void syncCategories() {

        if (isAborted()) {
            return;
        }

        // Create a queue for all operations to be stored in
        ArrayList<ContentProviderOperation> queue = new ArrayList<>();

        // Create a queue for all content values to be stored in
        ArrayList<ContentValues> valueQueue = new ArrayList<>();

        // Create cache of existing records
        TvRepository existingLookup = new TvRepository(context);
        // Loaded once for all sources. Entries are removed as they are matched.
        ArrayList existingCategories = existingLookup.loadChannels(false, CategoryContract.CONTENT_URI);

        ArrayList<Integer> channelsSkipped = new ArrayList<>();

        ArrayList<Integer> sourceIds = new ArrayList<>();

        // A null source holds the categories that do not belong to any source
        sourceIds.add(null);
        sourceIds.addAll(settings.getSourceIds(true));

        // Start fetching categories from every source
        for (Integer id : sourceIds) {

            if (isAborted()) {
                break;
            }

            try {
                // Get list of all categories for this source
                ArrayList<Tag> records = new ArrayList<>();

                // Custom categories from settings are always included and are exempt from the
                // group filter below.
                TagRegistry customCategories = settings.getCategoryCustom(id);
                if (customCategories != null) {
                    records.addAll(customCategories.getTags().values());
                }

                //Get categories filter
                List allowedCategories;

                // Get provider categories if needed
                if (id != null) {
                    // For sync type 1, a fresh source is skipped and remembered so that its stored
                    // categories survive the cleanup.
                    if (syncType == 1 && isSourceFresh(id)) {
                        channelsSkipped.add(id);
                        continue;
                    }
                    if (Boolean.FALSE.equals(sourceResults.get(id))) {
                        throw new Exception("Source already failed - skip categories");
                    }
                    // The allowed groups for this source. A null or empty list means no filtering.
                    allowedCategories = settings.getChannelGroups(id);

                    EpgSource source = ChannelKind.createRecord(context, settings, cancelHandle, id);

                    if (source != null) {
                        records.addAll((Collection) new SourceCallable(source).execute());
                    }
                }
                else {
                    allowedCategories = null;
                }

                TagRegistry categoryOverrides = settings.getCategoryOverride(id);

                // Create a cache of matching categories
                HashMap<String, ChannelEntry> existingLookup2 = new HashMap<>();

                // Index of the stored categories belonging to this source. For the null source it
                // holds categories whose sourceId is null.
                for (ChannelEntry category : (ArrayList<ChannelEntry>) existingCategories) {
                    Long refNumber;
                    if (id != null) {
                        refNumber = (long) id.intValue();
                    }
                    else {
                        refNumber = null;
                    }
                    if (Objects.equals(category.sourceId, refNumber)) {
                        existingLookup2.put(category.categoryId, category);
                    }
                }

                for (Tag category : records) {
                    if (isAborted()) {
                         break;
                    }
                    // A category is dropped only if it is not custom and there is a non-empty
                    // allow-list that lacks its id. Example: with allow-list {a}, a source
                    // category b is skipped, but the same b defined as custom is kept.
                    if ((customCategories == null || !customCategories.getTags().containsKey(category.getId()))
                            && (allowedCategories != null && (!allowedCategories.isEmpty() && !allowedCategories.contains(category.getId())))) {
                        continue;
                    }

                    // Sync category
                    ChannelEntry existingCategoryRecord = existingLookup2.get(category.getId());

                    syncCategory(id, category,
                            existingCategoryRecord, categoryOverrides,
                            queue, valueQueue);

                    // Removing the matched record leaves only unmatched categories for the cleanup
                    // below.
                    if (existingCategoryRecord != null) {
                        existingCategories.remove(existingCategoryRecord);
                    }
                }

                // Execute all operations
                ContentHelper.bulkInsertBatched(CategoryContract.CONTENT_URI, valueQueue, categoryValuesCache, resolver, logger);
                // Inserts for the source are written before its updates. The source is marked
                // successful only after both calls return.
                ContentHelper.applyBatchOperations("se.quanotec.sparkle.base", queue, categoryOpsCache, resolver, logger);
                sourceResults.put(id, Boolean.TRUE);
            }
            catch (Exception e) {
                Log.w("se.elvinix.tvlibrary.core.data.c", "Error while synchronizing categories for source " + id, e);
                sourceResults.put(id, Boolean.FALSE);
                // A failed source joins channelsSkipped so that its stored categories are not
                // deleted during cleanup.
                channelsSkipped.add(id);
            }
        }

        // Cleanup makes two passes over the categories that no source matched.
        try {
            ArrayList<Integer> channelsDeleted = new ArrayList<>();
            ArrayList providerIds = settings.getSourceIds(true);

            // Remove all categories of sources that does not exist anymore
            for (ChannelEntry category : (ArrayList<ChannelEntry>) existingCategories) {
                Long categorySourceId = category.sourceId;
                // First pass: a source that is no longer configured loses all its categories
                // through a single delete filtered by source_id, done once per source.
                if (categorySourceId != null && !channelsSkipped.contains(categorySourceId.intValue())
                        && (!channelsDeleted.contains(categorySourceId.intValue()) && !providerIds.contains(categorySourceId.intValue()))) {
                    resolver.delete(CategoryContract.CONTENT_URI.buildUpon().appendQueryParameter("source_id", String.valueOf(categorySourceId)).build(), null, null);
                    channelsDeleted.add(Integer.valueOf(categorySourceId.intValue()));
                }
            }

            // Go through again and remove anything that needs to be deleted
            for (ChannelEntry category : (ArrayList<ChannelEntry>) existingCategories) {
                if (isAborted()) {
                    return;
                }
                // Second pass: unmatched rows of configured, non-skipped sources and of the null
                // source are deleted one by one. Rows already covered by the first pass are
                // skipped.
                Long categorySourceId = category.sourceId;
                if (categorySourceId != null) {
                    if (channelsSkipped.contains(categorySourceId.intValue())) {
                        continue;
                    }
                    if (channelsDeleted.contains(category.sourceId.intValue())) {
                        continue;
                    }
                }
                long categoryRowId = category.id;
                resolver.delete(ContentUris.withAppendedId(CategoryContract.CONTENT_URI, categoryRowId), null, null);
            }
        }
        catch (Exception e) {
            LogHelper.error("se.elvinix.tvlibrary.core.data.c", "Error while cleaning up categories", e);
        }
    }

    /**
     * Builds the record for one category from the source's data. It then applies the override for
     * that category id, copying name, browsable flag, content rating and sort order only where the
     * override sets them. With no stored record the result is queued as an insert. Otherwise an
     * update is queued only if the result differs from the stored record. The sort index always
     * comes from the source.
     */
    public static void syncCategory(Integer sourceId,
                                    Tag category, ChannelEntry categoryRecord,
                                    TagRegistry categoryOverrides,
                                    ArrayList queue,
                                    ArrayList valueQueue)
    {
        ChannelEntry.Builder builder = new CategoryDao.CategoryRecordBuilder();
        Tag categoryOverride = null;
        builder.sourceId = sourceId != null ? Long.valueOf(sourceId.intValue()) : null;
        builder.name = category.getName();
        builder.categoryId = category.getId();
        builder.browsable = category.getBrowsable();
        builder.sortIndex = category.getIndex();
        builder.sortOrder = category.getSortOrder();
        ChannelEntry categoryRecordNew = builder.build();
        // The override is applied to a copy, so categoryRecordNew keeps the unmodified category id
        // that is used to look up the override.
        ChannelEntry.Builder builder2 = new CategoryDao.CategoryRecordBuilder().from(categoryRecordNew);
        if (categoryOverrides != null) {
            categoryOverride = categoryOverrides.getTag(categoryRecordNew.categoryId);
        }
        if (categoryOverride != null) {
            if (categoryOverride.getName() != null) {
                builder2.name = categoryOverride.getName();
            }
            if (categoryOverride.getBrowsable() != null) {
                builder2.browsable = categoryOverride.getBrowsable();
            }
            if (categoryOverride.getContentRating() != null) {
                builder2.contentRating = categoryOverride.getContentRating();
            }
            if (categoryOverride.getSortOrder() != null) {
                builder2.sortOrder = categoryOverride.getSortOrder();
            }
        }
        if (categoryRecord == null) {
            valueQueue.add(CategoryDao.toContentValues(builder2.build()));
            return;
        }
        ChannelEntry categoryRecord2 = builder2.build();
        if (!categoryRecord2.equals(categoryRecord)) {
            long categoryRowId = categoryRecord.id;
            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(ContentUris.withAppendedId(CategoryContract.CONTENT_URI, categoryRowId))
                    .withValues(CategoryDao.toContentValues(categoryRecord2))
                    .build();
            queue.add(operation);
        }
    }

    /**
     * Stamps the current time as the last sync for each configured source whose srcStates entry is
     * TRUE. Sources missing from the map or marked FALSE keep their old time and are only logged.
     * isSourceFresh reads this stored time on the next pass.
     */
    public final void updateSourceTimestamps(Map<Integer, Boolean> srcStates)
    {
        long currentTime = System.currentTimeMillis();
        for (Integer srcId : (ArrayList<Integer>) settings.getSourceIds(true)) {
            int intValue = srcId;
            if (!srcStates.containsKey(srcId)) {
                Log.w("se.elvinix.tvlibrary.core.data.c", "Source " + srcId + " was not run during last synchronization");
                continue;
            }
            if (Boolean.TRUE.equals(srcStates.get(srcId))) {
                settings.setLastSync(intValue, currentTime);
                continue;
            }
            Log.w("se.elvinix.tvlibrary.core.data.c", "Source " + srcId + " failed during last synchronization");
        }
    }

    /**
     * Runs the pass in a fixed order: optional reset of sync times and caches, then the category
     * and channel work chosen by syncType, a first channel flush, the guide work, and the final
     * flushes. Type 4 syncs only categories. Types 2 and 3 update one channel, found by sourceId
     * and channelId or by rowId. Any other value runs the full category and channel sync. Guide
     * work follows for every type except 4 and 2.
     */
    @Override
    public final void run()
    {
        Log.v("se.elvinix.tvlibrary.core.data.c", "Using Sony fix: " + sonyFix);

        // Shared per-source queues for channel operations, channel inserts, program operations and
        // program inserts. They pass through every stage and are flushed at the end.
        SparseArrayCompat<List<ContentProviderOperation>> ops = new SparseArrayCompat<>();
        SparseArrayCompat<List<ContentValues>> values = new SparseArrayCompat<>();
        ArrayList channelList = new ArrayList<>();
        SparseArrayCompat<List<ContentProviderOperation>> programOps = new SparseArrayCompat<>();
        SparseArrayCompat<List<ContentValues>> programValues = new SparseArrayCompat<>();

        // Categories and links are handled only when both contract URIs are available.
        boolean hasUris = CategoryContract.CONTENT_URI != null && ChannelToCategoryContract.CONTENT_URI != null;

        // Reset the sync time for sources
        if (clearLastUpdate) {
            for (Integer srcId : (ArrayList<Integer>) settings.getSourceIds(true)) {
                int intValue = srcId;
                // Only sources that can be created have their time cleared. The null cancel handle
                // means this creation can't be interrupted.
                if (ChannelKind.createRecord(context, settings, null, intValue) != null) {
                    settings.setLastSync(intValue, null);
                }
            }
        }

        // Clear caches
        if (clearSourceData) {
            for (Integer nProviderId : (ArrayList<Integer>) settings.getSourceIds(true)) {
                EpgSource recordClass = ChannelKind.createRecord(context, settings, null, nProviderId);
                if (recordClass != null) {
                    recordClass.clearCache(false);
                }
            }
        }

        if (syncType == 4) {
            if (hasUris) {
                // Synchronize categories
                syncCategories();
            }
        }
        else if (syncType != 2 && syncType != 3) {
            if (hasUris) {
                // Synchronize categories
                syncCategories();
            }

            // Channel stage. For each configured source, the stored channels are diffed by channel
            // id against the source's current list.
            if (!isAborted()) {

                TvRepository existingLookup = new TvRepository(context);
                ArrayList<Integer> channelSkipped = new ArrayList<>();

                // The channel and logotype counters restart for this stage.
                channelProgress.clear();
                logotypeProgress.clear();

                // Channels of all sources, loaded when no source specific query is available
                List channelProgramsCache = null;

                for (Integer srcId : (ArrayList<Integer>) settings.getSourceIds(true)) {
                    int intValue = srcId;

                    if (isAborted()) {
                        break;
                    }

                    // Obtain the channels for the source
                    try {
                        if (Boolean.FALSE.equals(sourceResults.get(srcId))) {
                            throw new Exception("Source already failed - skip channels");
                        }
                        EpgSource source = ChannelKind.createRecord(context, settings, cancelHandle, intValue);
                        if (source == null) {
                            continue;
                        }

                        // A fresh source keeps its channels and only has its stored channel and
                        // logotype counts reported. It also joins channelSkipped so that the
                        // cleanup below leaves its rows alone.
                        if (isSourceFresh(intValue)) {
                            // Only report the current counts for a recently synchronized source
                            if (progressReporter != null) {
                                Uri uri = ContentUris.withAppendedId(ChannelContract.sourceUri, intValue);
                                if (uri != null) {
                                    int count = 0;
                                    int logotype = 0;
                                    ContentResolver contentResolver1 = existingLookup.contentResolver;

                                    Cursor cursor = null;
                                    try {
                                        cursor = contentResolver1.query(uri, new String[]{"_id", "logotype"}, null, null, null);
                                        while (cursor != null && cursor.moveToNext()) {
                                            count++;
                                            // Column 1 is logotype, and a non-null value counts as
                                            // one logotype.
                                            if (!cursor.isNull(1)) {
                                                logotype++;
                                            }
                                        }
                                    } finally {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                    progressReporter.setChannelCount(intValue, count);
                                    ChannelProgressThrottle reporter = progressReporter;
                                    reporter.service.resultHolder.putInt("logotypes_" + intValue, logotype);
                                    reporter.scheduleUpdate();
                                }
                            }
                            channelSkipped.add(srcId);
                            continue;
                        }

                        HashMap existingLookup2 = new HashMap<>();
                        long sourceKey = intValue;

                        // Fill map with existing channels
                        Uri uri = ContentUris.withAppendedId(ChannelContract.sourceUri, sourceKey);
                        // Fallback when there is no source URI. All channels are read once and
                        // filtered by source id for each source, and the same list is reused by
                        // the cleanup.
                        if (uri == null) {
                            if (channelProgramsCache == null) {
                                channelProgramsCache = existingLookup.queryChannelInfo(ChannelContract.CONTENT_URI, null);
                            }
                            for (Channel channelRecord : (List<Channel>) channelProgramsCache) {
                                if (channelRecord.sourceId.longValue() == sourceKey) {
                                    existingLookup2.put(channelRecord.channelId, channelRecord);
                                }
                            }
                        }
                        else {
                            for (Channel channelRecord : existingLookup.queryChannelInfo(uri, null)) {
                                existingLookup2.put(channelRecord.channelId, channelRecord);
                            }
                        }

                        // Get channel list to sync
                        ChannelList channelLookup = (ChannelList) new ListCallable(source).execute();
                        // The channels are visited in the order the source lists them, and
                        // nChannel gives each one its sortIndex.
                        Iterator iterator = channelLookup.channels.iterator();

                        // Loop all results
                        int nChannel = 0;
                        while (iterator.hasNext()) {
                            app.iptv.model.Channel info = (app.iptv.model.Channel) iterator.next();
                            if (isAborted()) {
                                break;
                            }
                            Channel channelRecord = (Channel) existingLookup2.get(info.getChannelId());

                            syncChannel(source, info, channelRecord, nChannel++, ops, values);

                            // Matched stored channels leave existingLookup2, so afterwards it
                            // holds only the channels the source no longer lists.
                            if (channelRecord != null) {
                                if (channelProgramsCache != null) {
                                    channelProgramsCache.remove(channelRecord);
                                }
                                existingLookup2.remove(channelRecord.channelId);
                            }
                            // Execute all operations when a batch is full
                            int opsCount = 0;
                            for (int i2 = 0; i2 < ops.size(); ++i2) {
                                opsCount += ((List) ops.valueAt(i2)).size();
                            }
                            // Flush when 100 operations or 1000 inserts are queued across all
                            // sources, or 10000 each once sonyFix has raised them. Example: 99
                            // updates and 1000 inserts still trigger a flush through the inner
                            // check.
                            if (opsCount < channelOpsCache.batchSize) {
                                int valuesCount = 0;
                                for (int i2 = 0; i2 < values.size(); ++i2) {
                                    valuesCount += ((List) values.valueAt(i2)).size();
                                }
                                if (valuesCount >= channelValuesCache.batchSize) {
                                    flushChannelBatches(ops, values);
                                }
                            }
                            else {
                                flushChannelBatches(ops, values);
                            }
                        }

                        // Handle what channels was not updated
                        for (Channel channelRecord : (Collection<Channel>) existingLookup2.values()) {
                            if (isAborted()) {
                                break;
                            }
                            // Each leftover stored channel gets a delete queued under its own
                            // source id.
                            int channelSourceId = channelRecord.sourceId.intValue();
                            if (ops.get(channelSourceId) == null) {
                                ops.put(channelSourceId, new ArrayList<>());
                            }
                            long channelRowId = channelRecord.id;
                            ops.get(channelSourceId).add(ContentProviderOperation
                                            .newDelete(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelRowId))
                                            .build());
                            if (channelProgramsCache != null) {
                                channelProgramsCache.remove(channelRecord);
                            }
                        }
                        // The source is marked successful once its queue is built, even though the
                        // writes happen later.
                        sourceResults.put(srcId, Boolean.TRUE);
                    } catch (Exception e) {
                        Log.w("se.elvinix.tvlibrary.core.data.c", "Error while synchronizing channels for source " + srcId, e);
                        sourceResults.put(srcId, Boolean.FALSE);
                        // Failed sources join channelSkipped so that their channels are not
                        // deleted by the cleanup.
                        channelSkipped.add(srcId);
                    }
                }
                try {
                    // Cleanup removes the channels of sources that are no longer configured.
                    ArrayList sourceIds = settings.getSourceIds(true);

                    Integer[] nArray = (Integer[]) sourceIds.toArray(new Integer[0]);
                    // When a filter URI can be built from the configured ids, a single delete for
                    // it is queued under the key -1. flushChannelBatches handles that key like any
                    // source id.
                    Uri uri = ChannelContract.buildFilterUri(nArray, Boolean.TRUE, null, null, Boolean.FALSE, null, null);
                    if (uri != null) {
                        if (ops.get(-1) == null) {
                            ops.put(-1, new ArrayList<>());
                        }
                        ops.get(-1).add(ContentProviderOperation
                                .newDelete(uri)
                                .build());
                    }
                    else {
                        // Otherwise channels are checked one by one. If the cached list exists,
                        // the matched and leftover channels were already removed from it.
                        List channels = channelProgramsCache == null
                                ? existingLookup.queryChannelInfo(ChannelContract.CONTENT_URI, null)
                                : channelProgramsCache;
                        for (Channel channelRecord : (List<Channel>) channels) {
                            if (isAborted()) {
                                break;
                            }
                            int channelSourceId = channelRecord.sourceId.intValue();
                            // A channel is deleted only if its source is neither configured nor
                            // skipped.
                            if (!sourceIds.contains(channelSourceId) && !channelSkipped.contains(channelSourceId)) {
                                if (ops.get(channelSourceId) == null) {
                                    ops.put(channelSourceId, new ArrayList<>());
                                }
                                long channelRowId = channelRecord.id;
                                ops.get(channelSourceId).add(ContentProviderOperation
                                        .newDelete(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelRowId))
                                        .build());
                            }
                        }
                    }
                }
                catch (Exception e) {
                    LogHelper.error("se.elvinix.tvlibrary.core.data.c", "Error while cleaning up channels", e);
                }
            }
        }
        else if (sourceId != null && channelId != null) {
            // Single-channel update. Both the source's cached channel list and the stored records
            // must contain the channel, otherwise nothing is queued.
            int intValue = sourceId;
            EpgSource source = ChannelKind.createRecord(context, settings, cancelHandle, intValue);
            if (source != null) {
                try {
                    ChannelList cachedChannelList = source.getChannelLookup();
                    app.iptv.model.Channel info = cachedChannelList.findByChannelId(channelId);
                    Channel channelRecord = new TvRepository(context).findChannelInfo(channelId, intValue);
                    if (info != null && channelRecord != null) {
                        boolean allowIncompatible = DeviceUtils.allowIncompatible;
                        ArrayList sourceIds = settings.getSourceIds(true);
                        sourceIds.indexOf(sourceId);
                        // The stored sortIndex is passed on so the channel keeps its position.
                        syncChannel(source, info, channelRecord, channelRecord.sortIndex, ops, values);
                    }
                } catch (Exception e) {
                    LogHelper.error("se.elvinix.tvlibrary.core.data.c",
                            "Error while synchronizing channel " + channelId + " for source " + intValue, e);
                }
            }
        }
        else if (rowId != null) {
            // Row-id update. The stored record serves as both the new and the old record, so
            // before the comparison only the source's override data can change it.
            long channelRowId = rowId;
            TvRepository tvRepository = new TvRepository(context);
            Channel channelRecord = tvRepository.getChannelInfo(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelRowId));
            EpgSource source = channelRecord != null
                    ? ChannelKind.createRecord(context, settings, cancelHandle, channelRecord.sourceId.intValue()) : null;
            if (source != null) {
                applyChannelUpdate(source, channelRecord, channelRecord, ops, values);
            }
        }

        // Channel writes are applied here, before the guide stage, which reads channel rows back
        // from the provider.
        flushChannelBatches(ops, values);

        if (syncType != 4 && syncType != 2) {
            // Type 3 refreshes the programs of a single channel, found by sourceId and channelId,
            // or else by rowId.
            if (syncType == 3) {
                if (sourceId != null && channelId != null) {
                    int intValue = sourceId;
                    TvRepository repository = new TvRepository(context);
                    Channel channelRecord = repository.findChannelInfo(channelId, intValue);
                    Channel.ChannelInfo info = new Channel.ChannelInfo(channelRecord);
                    // Guide work for the single channel needs a row id on the ChannelInfo. Without
                    // one, no programs are delivered.
                    if (info.rowId != null) {
                        EpgSource source = ChannelKind.createRecord(context, settings, cancelHandle, info.sourceId.intValue());
                        try {
                            ChannelRegistry registry = source.getChannelDetails();
                            source.deliverPrograms(Arrays.asList(new Channel.ChannelInfo[]{info}),
                                    new ChannelSyncCallbackAlt(this, registry, ops, channelList, repository, programOps, programValues));
                        } catch (Exception e) {
                            LogHelper.error("se.elvinix.tvlibrary.core.data.c",
                                    "Error while synchronizing epg for source " + intValue + " and channel " + channelId, e);
                        }
                    }
                }
                else if (rowId != null) {
                    TvRepository repository = new TvRepository(context);
                    Channel channelRecord = repository.getChannelInfoById(rowId);
                    Channel.ChannelInfo info = new Channel.ChannelInfo(channelRecord);
                    if (info.rowId != null) {
                        EpgSource source = ChannelKind.createRecord(context, settings, cancelHandle, info.sourceId.intValue());
                        try {
                            ChannelRegistry registry = source.getChannelDetails();
                            source.deliverPrograms(Arrays.asList(new Channel.ChannelInfo[]{info}),
                                    new ChannelSyncCallbackNoCache(this, registry, ops, channelList, repository, programOps, programValues));
                        } catch (Exception e) {
                            LogHelper.error("se.elvinix.tvlibrary.core.data.c",
                                    "Error while synchronizing epg for channel " + rowId, e);
                        }
                    }
                }
            }
            else {
                // Synchronize channels to categories relations
                if (hasUris && !isAborted()) {
                    ArrayList<ContentProviderOperation> queue = new ArrayList<>();

                    ArrayList<ContentValues> valueQueue = new ArrayList<>();

                    TvRepository existingLookup = new TvRepository(context);

                    // Stored categories grouped by source id and then by category id. The null key
                    // holds the categories without a source.
                    HashMap categoryLookup = new HashMap<>();

                    for (ChannelEntry category : existingLookup.loadChannels(false, CategoryContract.CONTENT_URI)) {
                        Map sourceCategories = (Map) categoryLookup.get(category.sourceId);
                        if (sourceCategories == null) {
                            sourceCategories = new HashMap<>();
                            categoryLookup.put(category.sourceId, sourceCategories);
                        }
                        sourceCategories.put(category.categoryId, category);
                    }

                    HashMap channelCategoryLookup = new HashMap<>();

                    Uri linksUri = ChannelToCategoryContract.CONTENT_URI;

                    // Existing links are read once and cached on the repository as pairs of
                    // category row id and channel row id.
                    if (existingLookup.channelCategories == null) {
                        ContentResolver contentResolver1 = existingLookup.contentResolver;
                        ArrayList links = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            cursor = contentResolver1.query(linksUri, new String[]{"category_id", "channel_id"}, null, null, null);
                            while (cursor != null && cursor.moveToNext()) {
                                Recording.RecordingBuilder linkBuilder = new RecordingRecordBuilder();
                                linkBuilder.categoryId = cursor.getLong(0);
                                Long channelRowId = cursor.getLong(1);
                                Long categoryId = linkBuilder.categoryId;
                                links.add(new Recording(categoryId, channelRowId));
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        existingLookup.channelCategories = links;
                    }

                    // Links grouped by category row id into lists of channel row ids. Entries are
                    // removed below as channels confirm them, so whatever is left is stale.
                    for (Recording channelCategory : (ArrayList<Recording>) existingLookup.channelCategories) {
                        Long categoryId = channelCategory.categoryId;
                        if (!channelCategoryLookup.containsKey(categoryId)) {
                            channelCategoryLookup.put(categoryId, new ArrayList<>());
                        }
                        ((List) channelCategoryLookup.get(categoryId)).add(channelCategory.channelId);
                    }

                    ContentResolver contentResolver1 = existingLookup.contentResolver;
                    ArrayList<Channel.ChannelRow> channelRows = new ArrayList<>();
                    Cursor cursor = null;
                    try {
                        // Every channel row, with its source id and its category names.
                        cursor = contentResolver1.query(ChannelContract.CONTENT_URI, new String[]{"_id", "source_id", "categories"}, null, null, null);
                        while (cursor != null) {
                            if (!cursor.moveToNext()) {
                                break;
                            }
                            Long id = cursor.getLong(0);
                            Long srcId = cursor.getLong(1);
                            String categories = cursor.getString(2);
                            channelRows.add(new Channel.ChannelRow(id, srcId, categories));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    for (Channel.ChannelRow recordClass : channelRows) {
                        if (isAborted()) {
                            break;
                        }
                        String[] channelRowCategories = recordClass.categories;
                        Long channelSrcId = recordClass.sourceId;
                        Long channelRowId = recordClass.id;
                        if (channelRowCategories != null) {
                            for (String channelCategory : channelRowCategories) {
                                ChannelEntry category;
                                // A category name is resolved in the channel's own source first,
                                // then among the sourceless categories. Example: a channel of
                                // source 3 listing News links to source 3's News if it exists,
                                // otherwise to a sourceless News. With neither, no link is made.
                                if (categoryLookup.containsKey(channelSrcId)) {
                                    category = (ChannelEntry) ((Map) categoryLookup.get(channelSrcId)).get(channelCategory);
                                }
                                else {
                                    category = null;
                                }
                                if (category == null && categoryLookup.containsKey(null)) {
                                    category = (ChannelEntry) ((Map) categoryLookup.get(null)).get(channelCategory);
                                }
                                if (category != null) {
                                    Long categoryId = category.id;
                                    List channels = (List) channelCategoryLookup.get(categoryId);
                                    // An existing link is kept by removing it from the stale list.
                                    // A missing link is queued for insert.
                                    if (channels != null && channels.contains(channelRowId)) {
                                        ((List) channelCategoryLookup.get(categoryId)).remove(channelRowId);
                                    }
                                    else {
                                        new RecordingRecordBuilder().categoryId = categoryId;
                                        ContentValues cv = new ContentValues();
                                        cv.put("category_id", categoryId);
                                        cv.put("channel_id", channelRowId);
                                        valueQueue.add(cv);
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // Links still in the lookup were not confirmed by any channel, so each
                        // gets a delete filtered by category_id and channel_id.
                        for (Map.Entry entry : (Set<Map.Entry>) channelCategoryLookup.entrySet()) {
                            if (isAborted()) {
                                break;
                            }
                            for (Long linkedChannelId : (List<Long>) entry.getValue()) {
                                long categoryId = (Long) entry.getKey();
                                long linkedChannelRowId = linkedChannelId;
                                queue.add(ContentProviderOperation.newDelete(ChannelToCategoryContract.CONTENT_URI.buildUpon()
                                        .appendQueryParameter("category_id", String.valueOf(categoryId))
                                        .appendQueryParameter("channel_id", String.valueOf(linkedChannelRowId)).build())
                                        .build());
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.error("se.elvinix.tvlibrary.core.data.c",
                                "Error while cleaning up channels to categories", e);
                    }
                    try {
                        // New links are inserted before stale links are deleted. A failure here is
                        // caught and not reported.
                        ContentHelper.bulkInsertBatched(ChannelToCategoryContract.CONTENT_URI, valueQueue, channelCategoryValuesCache, resolver, logger);
                        ContentHelper.applyBatchOperations("se.quanotec.sparkle.base", queue, channelCategoryOpsCache, resolver, logger);
                    } catch (Exception e) {
                    }
                }

                // Synchronize epg
                syncEpgForSource(ops, channelList, programOps, programValues);
            }
        }

        // A second channel flush writes anything queued in ops during the guide stage, before the
        // program queues are written.
        flushChannelBatches(ops, values);

        // Execute all epg operations
        flushProgramOperations(programOps);

        flushProgramValues(programValues);

        // Called after all queues have been written, with the per-source results collected by
        // every stage.
        onSyncFinished(sourceResults);
    }
}
