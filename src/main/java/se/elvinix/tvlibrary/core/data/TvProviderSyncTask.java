/*
 * Reconciles the TV provider's recording schedules, timers and recorded programs with what each
 * configured source reports, then mirrors current recordings into home screen surfaces. run drives
 * a fixed sequence: schedules, then timers, then syncRecordings, then either the preview channel
 * and watch next rows (API 26 and up) or recommendation notifications (API 24 and 25), and finally
 * onSyncComplete. Each stage loads the stored rows through TvRepository and lets one source claim
 * an id that several sources report. It then queues inserts and updates per source as a batch, and
 * deletes stored rows that no reported entry matched unless their source failed. syncRecordings
 * also writes a per-source preference set that stopStaleRecordings reads back on the next run.
 */
package se.elvinix.tvlibrary.core.data;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.tvprovider.media.tv.ChannelLogoUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import logging.LogHelper;
import android.database.DatabaseUtils;
import app.epg.MultiAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.contenturi.ImageUris;
import app.contenturi.ScheduleContract;
import app.contenturi.TimerContract;

import app.db.RecordedProgramContract;

import app.epg.db.RecordingMapper;

import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.iptv.model.RecordingEntry;
import app.iptv.model.ContentItem;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.ChannelProgram;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.catalog.provider.WatchNextProgram;

import app.settings.TvSettings;
import app.settings.UriHelper;

import app.epg2.EpgSource;

import app.sourcefactory.ChannelKind;

import app.settings2.DeviceUtils;

import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

/**
 * Keeps no data between runs apart from the constructor's handles; every stage reloads what it
 * needs from the provider, so run can be repeated on the same instance.
 */
public class TvProviderSyncTask implements Runnable {
    private static final String TAG = "se.elvinix.tvlibrary.core.data.b";

    /**
     * Window after a recording's end during which notifyRecordingFinished still shows its message:
     * 180000 ms is three minutes.
     */
    private static final int NOTIFICATION_ITERATIONS = 180000; // ms

    /**
     * Upper bound on recommendation notifications, and also the range of notification ids 0 to 9
     * that updateRecommendations posts and cancels.
     */
    private static final int MAX_RECOMMENDATIONS = 10;

    /**
     * Layout of each remembered recording in the per-source preference set: entry id, title text,
     * channel id, start and end millis. stopStaleRecordings splits on the bar and needs exactly
     * five fields, so a title that itself contains a bar gives more fields and that entry is
     * skipped.
     */
    private static final String FORMAT_FOR_RECORDING = "%s|%s|%d|%d|%d";

    /**
     * Static, so every task instance shares these holders; each is passed to ContentHelper with
     * one stage's batch: baseCache for schedules, extendedCache for timers, recordingCache for
     * recorded programs.
     */
    public static final ContentHelper.BatchSize baseCache = new ContentHelper.BatchSize(100);
    public static final ContentHelper.BatchSize extendedCache = new ContentHelper.BatchSize(100);
    public static final ContentHelper.BatchSize recordingCache = new ContentHelper.BatchSize(100);

    public final Context mContext;
    public final PowerManager mPowerManager;
    public final TvSettings mSettings;
    public final ContentResolver mResolver;

    /**
     * Sync id supplied by the caller; reused as the purchase check argument, as the sync_internal
     * intent extra and as the bit mask tested against MultiAdapter.getLibraryVersion() when
     * artwork is chosen.
     */
    public final int mSync;

    public final LogHelper mHelper;

    /**
     * Resolves the power manager, settings and content resolver once, so every stage of run works
     * through the same instances.
     */
    public TvProviderSyncTask(Context context, int syncId) {
        mContext = context;
        mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mSettings = new TvSettings(context);
        mResolver = context.getContentResolver();
        mSync = syncId;
        mHelper = new LogHelper(6);
    }

    // Overridden by subclasses.
    public boolean isCancelled() {
        throw null;
    }

    // Overridden by subclasses.
    public void onSyncComplete() {
        throw null;
    }

    @Override
    public final void run() {
        // Does no work on a non-interactive device but still calls onSyncComplete, so whoever
        // scheduled the task learns that it ended.
        if (!mPowerManager.isInteractive()) {
            // Don't run sync while the device is not interactive.
            onSyncComplete();
            return;
        }

        // Each stage builds its own repository; loadSchedules fills scheduleCache with the
        // schedules stored right now, and the timer stage builds a new one so it sees schedules
        // written here.
        TvRepository repository = new TvRepository(mContext);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Source ids whose record could not be built or whose batch threw. Stored schedules of
        // these sources are kept rather than deleted in the cleanup, so a temporary failure does
        // not wipe a source's rows.
        ArrayList<Integer> failedSources = new ArrayList<>();

        repository.loadSchedules(false, ScheduleContract.scheduleUri);
        // Working copy of the stored schedules: each one matched below is removed, and whatever
        // remains at the end is deleted.
        ArrayList<RecordingSchedule> schedules = new ArrayList<>(repository.scheduleCache.values());
        LinkedHashMap<EpgSource, ArrayList<RecordingEntry>> hashed = new LinkedHashMap<>();
        // Maps a schedule id to every source reporting it. It is filled only when more than one
        // source id is configured; with a single source every entry is processed as reported.
        HashMap<String, List<EpgSource>> cleanList = new HashMap<>();
        for (Integer sourceId : mSettings.getSourceIds(true)) {
            try {
                EpgSource record = ChannelKind.createRecord(mContext, mSettings, null, sourceId);
                if (record != null) {
                    ArrayList<RecordingEntry> entries = record.getRecordings();

                    hashed.put(record, entries);

                    if (mSettings.getSourceIds(true).size() > 1) {
                        for (RecordingEntry entry : entries) {
                            if (!cleanList.containsKey(entry.id)) {
                                cleanList.put(entry.id, new ArrayList<>());
                            }
                            cleanList.get(entry.id).add(record);
                        }
                    }
                }
            } catch (Exception e) {
                // A source that throws here never enters hashed, so none of its entries are synced
                // this run. Listing it protects its stored schedules from the cleanup.
                failedSources.add(sourceId);

                Log.e(TAG, "Error while handling schedules for multiple sources", e);
            }
        }

        // For an id reported by several sources, one source keeps the entry. The owner is the
        // source of an existing schedule with that id; failing that, the first source in iteration
        // order that has a channel for the entry. Example: sources 1 and 2 both report X, and a
        // stored schedule for X has sourceId 2. While walking source 1 the entry is skipped. While
        // walking source 2 it claims X and removes X from source 1's list.
        if (hashed.keySet().size() > 1) {
            for (EpgSource record : hashed.keySet()) {
                entries:
                for (RecordingEntry entry : hashed.get(record)) {
                    String uid = entry.id;
                    if (cleanList.containsKey(uid)) {
                        RecordingSchedule schedule = null;
                        // The loop leaves schedule non-null only through the break, that is when
                        // the first schedule found belongs to this record; running to the end
                        // means no listed source has one.
                        for (EpgSource source : cleanList.get(uid)) {
                            schedule = findProgram(source.providerId, uid, schedules);
                            if (schedule == null) {
                                continue;
                            }

                            if (!Objects.equals(schedule.sourceId, (long) record.providerId)) {
                                // The schedule belongs to another source.
                                continue entries;
                            }
                            break;
                        }

                        // Looked up only when no source owns a schedule yet; a channel for this
                        // entry on this source is enough for the source to claim the id.
                        Channel existingChannel = null;
                        if (schedule == null) {
                            existingChannel = repository.findChannelInfo(entry.channelId, record.providerId);
                        }

                        // With neither a schedule nor a channel, the id stays unclaimed so a later
                        // source can still take it.
                        if (schedule == null && existingChannel == null) {
                            continue;
                        }

                        // Drops the first entry with this id from every other source's list. The
                        // break right after each remove stops iterating a list that was just
                        // changed.
                        for (EpgSource source : cleanList.get(uid)) {
                            if (source.providerId != record.providerId) {
                                // Remove schedules not from this source but belong to the same schedule.
                                for (RecordingEntry findEntry : hashed.get(source)) {
                                    if (findEntry.id.equals(uid)) {
                                        hashed.get(source).remove(findEntry);

                                        break;
                                    }
                                }
                            }
                        }

                        // Remove this schedule since it is no longer needed.
                        cleanList.remove(uid);
                    }
                }
            }

            // Ids that no source could claim are removed from every source that reported them, so
            // no schedule is written for them at all.
            for (String uid : cleanList.keySet()) {
                Log.w(TAG, "Schedule " + uid + " was skipped since no channel was found for it");

                for (EpgSource skip : cleanList.get(uid)) {
                    for (RecordingEntry findEntry : hashed.get(skip)) {
                        if (findEntry.id.equals(uid)) {
                            hashed.get(skip).remove(findEntry);

                            break;
                        }
                    }
                }
            }
        }

        // Per source, queues an insert for each new schedule or an update for each changed one,
        // applies them as one batch, then passes the source the ids it kept.
        for (EpgSource record : hashed.keySet()) {
            if (record == null) {
                continue;
            }

            try {
                for (RecordingEntry entry : hashed.get(record)) {
                    // Looked up by source id and schedule id. A channel is only looked up for a
                    // new schedule; an existing schedule keeps its own channelId.
                    RecordingSchedule schedule = findProgram(record.providerId, entry.id, schedules);

                    // Make sure we always connect schedules to a valid channel.
                    Channel channel = null;
                    if (schedule == null) {
                        channel = repository.findChannelInfo(entry.channelId, record.providerId);
                    }

                    String uid = entry.id;
                    // Stays null when neither a schedule nor a channel exists. With a single
                    // configured source no dedup filter runs, so such a schedule is still inserted
                    // with a null channel id.
                    Long channelId = null;
                    if (schedule != null) {
                        channelId = schedule.channelId;
                    } else if (channel != null) {
                        channelId = channel.id;
                    }
                    Long sourceId = (long) record.providerId;
                    Program program = entry.program;
                    String title = program.title;
                    String description = program.description;
                    Long startTime = program.startTime;
                    Long endTime = program.duration;
                    Integer recordStartMargin = entry.preMargin;
                    Integer recordEndMargin = entry.postMargin;
                    Integer recordDays = entry.weekdayMask;
                    String[] genre = program.genres;

                    // The genre array passes through the TvContract genre encoding and back, so
                    // the stored array matches the provider's encoded form; a null or empty array
                    // gives null.
                    String genres = null;
                    if ((genre != null) && (genre.length > 0)) {
                        genres = TvContract.Programs.Genres.encode(genre);
                    }

                    String[] canonicalGenres = null;
                    if (genres != null) {
                        canonicalGenres = TvContract.Programs.Genres.decode(genres);
                    }

                    String posterArtUri = entry.program.imageUrl;
                    String contentRating = entry.program.contentRating;

                    // Row id -1 is passed both for new schedules and for the comparison object
                    // below; updates address the stored row through schedule.id.
                    if (schedule == null) {
                        ContentProviderOperation.Builder builder =
                                ContentProviderOperation.newInsert(ScheduleContract.scheduleUri);

                        operations.add(builder
                                .withValues(RecordingSchedule.toContentValues(
                                        new RecordingSchedule(-1L, uid, channelId, sourceId,
                                                title, description, startTime, endTime, recordStartMargin,
                                                recordEndMargin, recordDays, canonicalGenres, posterArtUri,
                                                contentRating, null, null)))
                                .build());
                    } else {
                        // An update is queued only when equals reports a difference from the
                        // stored schedule, so unchanged schedules produce no operation.
                        RecordingSchedule updateSchedule = new RecordingSchedule(-1L, uid, channelId, sourceId,
                                                title, description, startTime, endTime, recordStartMargin,
                                                recordEndMargin, recordDays, canonicalGenres, posterArtUri,
                                                contentRating, null, null);

                        if (!updateSchedule.equals(schedule)) {
                            long scheduleId = schedule.id;
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation.newUpdate(
                                            ContentUris.withAppendedId(
                                                    ScheduleContract.scheduleUri, scheduleId));

                            operations.add(builder
                                    .withValues(RecordingSchedule.toContentValues(updateSchedule))
                                    .build());
                        }

                        // Whatever is left in the list is deleted afterwards.
                        schedules.remove(schedule);
                    }
                }

                // Run batches..
                ContentHelper.applyBatchOperations(
                        "se.quanotec.sparkle.extended",
                        operations,
                        baseCache,
                        mResolver,
                        mHelper);
                // The same list is reused for the next source, so it is emptied once its
                // operations have been handed to ContentHelper.
                operations.clear();

                // Cancellation only skips telling the source about its ids; this source's batch is
                // already applied and the loop still moves on to the next source.
                if (isCancelled()) {
                    continue;
                }

                // Ids come from the deduplicated list, so a source hears only about the entries it
                // kept; the argument 2 is passed as it stands.
                ArrayList<String> scheduleIds = new ArrayList<>();
                for (RecordingEntry entry : hashed.get(record)) {
                    scheduleIds.add(entry.id);
                }
                if (!scheduleIds.isEmpty()) {
                    record.onListLoaded(2, scheduleIds);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while working with schedules", e);

                // Marks the source failed so its remaining stored schedules survive the cleanup
                // that follows.
                failedSources.add(record.providerId);
            }
        }

        try {
            // Every schedule still here matched no reported entry and is deleted one row at a
            // time. A source for which createRecord returned null is not in failedSources, so its
            // schedules are deleted too; a null sourceId throws on intValue and the catch ends the
            // cleanup.
            for (RecordingSchedule schedule : schedules) {
                // Only delete schedules if we have no failed sources for this source.
                if (!failedSources.contains(schedule.sourceId.intValue())) {
                    long scheduleId = schedule.id;

                    // Delete these schedules from TvProvider.
                    mResolver.delete(
                            ContentUris.withAppendedId(ScheduleContract.scheduleUri, scheduleId),
                            null, null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while cleaning up schedules: " + e.toString());
        }

        ///////////////
        // TIMERS
        ///////////////
        // Setup the repository for timers.
        repository = new TvRepository(mContext);

        // Create new operations for timers.
        operations = new ArrayList<>();

        // Create new list of failed sources for timers.
        failedSources = new ArrayList<>();

        // Get schedules from TvProvider.
        repository.loadSchedules(false, ScheduleContract.scheduleUri);
        // Reloaded after the schedule stage, so the timer dedup below sees schedules as they stand
        // after the inserts, updates and deletes above.
        schedules = new ArrayList<>(repository.scheduleCache.values());

        // Load timers from TvProvider.
        ArrayList<RecordingTimer> timers = repository.getAllTimers();

        // Hash timers.
        LinkedHashMap<EpgSource, ArrayList<ProgramEntry>> timerHashed = new LinkedHashMap<>();
        // Same id-to-sources map as for schedules, keyed by timer id, and again filled only with
        // more than one configured source.
        HashMap<String, List<EpgSource>> timerCleanList = new HashMap<>();
        for (Integer sourceId : mSettings.getSourceIds(true)) {
            try {
                EpgSource record = ChannelKind.createRecord(mContext, mSettings, null, sourceId);
                if (record != null) {
                    ArrayList<ProgramEntry> entries = record.getProgramsList();

                    timerHashed.put(record, entries);

                    if (mSettings.getSourceIds(true).size() > 1) {
                        for (ProgramEntry entry : entries) {
                            if (!timerCleanList.containsKey(entry.id)) {
                                timerCleanList.put(entry.id, new ArrayList<>());
                            }
                            timerCleanList.get(entry.id).add(record);
                        }
                    }
                }
            } catch (Exception e) {
                // As with schedules, a failing source contributes no entries and its stored timers
                // are protected from deletion.
                failedSources.add(sourceId);

                Log.e(TAG, "Error while handling timers for multiple sources", e);
            }
        }

        // Clean hashed list.
        if (timerHashed.keySet().size() > 1) {
            // Mirrors the schedule dedup with one more fallback: ownership goes to the source of
            // an existing timer with this id, then to the source of an existing schedule matching
            // the entry's scheduleId, then to the first source with a channel for the entry.
            for (EpgSource record : timerHashed.keySet()) {
                entries:
                for (ProgramEntry entry : timerHashed.get(record)) {
                    String uid = entry.id;
                    if (timerCleanList.containsKey(uid)) {
                        RecordingTimer findTimer = null;
                        for (EpgSource source : timerCleanList.get(uid)) {
                            findTimer = findTimer(source.providerId, uid, timers);
                            if (findTimer == null) {
                                continue;
                            }

                            if (!Objects.equals(findTimer.sourceId, (long) record.providerId)) {
                                // The timer belongs to another source.
                                continue entries;
                            }
                            break;
                        }

                        // Try finding a schedule instead of a timer.
                        RecordingSchedule schedule = null;
                        if (findTimer == null) {
                            for (EpgSource source : timerCleanList.get(uid)) {
                                // Searched by the entry's scheduleId, not its timer id, against
                                // the schedules reloaded for this stage.
                                schedule = findProgram(source.providerId, entry.scheduleId, schedules);
                                if (schedule == null) {
                                    continue;
                                }

                                if (!Objects.equals(schedule.sourceId, (long) record.providerId)) {
                                    // The schedule belongs to another source.
                                    continue entries;
                                }
                                break;
                            }
                        }

                        // If we have no schedule or timer for this program, try selecting a channel instead.
                        Channel existingChannel = null;
                        if (findTimer == null && schedule == null) {
                            existingChannel = repository.findChannelInfo(entry.channelId, record.providerId);
                        }

                        if (findTimer == null && schedule == null && existingChannel == null) {
                            continue;
                        }

                        for (EpgSource source : timerCleanList.get(uid)) {
                            if (source.providerId != record.providerId) {
                                // Remove timers not from this source but belong to the same schedule.
                                for (ProgramEntry findEntry : timerHashed.get(source)) {
                                    if (findEntry.id.equals(uid)) {
                                        timerHashed.get(source).remove(findEntry);

                                        break;
                                    }
                                }
                            }
                        }

                        // Remove this timer since it is no longer needed.
                        timerCleanList.remove(uid);
                    }
                }
            }

            for (String uid : timerCleanList.keySet()) {
                Log.w(TAG, "Timer " + uid + " was skipped since no channel was found for it");

                // This timer is not available in any other source and has to be removed.
                for (EpgSource skip : timerCleanList.get(uid)) {
                    for (ProgramEntry findEntry : timerHashed.get(skip)) {
                        if (findEntry.id.equals(uid)) {
                            timerHashed.get(skip).remove(findEntry);

                            break;
                        }
                    }
                }
            }
        }

        // Loop all timers.
        for (EpgSource record : timerHashed.keySet()) {
            if (record == null) {
                continue;
            }

            try {
                for (ProgramEntry entry : timerHashed.get(record)) {
                    // Unlike schedules, a new timer needs a channel on this source; without one
                    // the entry is skipped and nothing is queued for it.
                    RecordingTimer timer = findTimer(record.providerId, entry.id, timers);

                    // Make sure we always find the correct channel id.
                    Channel channel = null;
                    if (timer == null) {
                        channel = repository.findChannelInfo(entry.channelId, record.providerId);
                        if (channel == null) {
                            continue;
                        }
                    }

                    String timerId = entry.id;
                    String scheduleId = entry.scheduleId;
                    Long channelId;
                    if (timer == null) {
                        channelId = channel.id;
                    } else {
                        channelId = timer.channelId;
                    }
                    // Boolean.TRUE.equals maps both null and false to 0, so a missing flag is
                    // stored as not set.
                    Integer recording = Boolean.TRUE.equals(entry.enabled) ? 1 : 0;
                    Integer complete = Boolean.TRUE.equals(entry.repeat) ? 1 : 0;
                    Long sourceId = (long) record.providerId;
                    Program program = entry.program;
                    String programId = program.programId;
                    String title = program.title;
                    String description = program.description;
                    Long startTime = program.startTime;
                    Long endTime = program.duration;
                    String posterArtUri = program.imageUrl;
                    String contentRating = program.contentRating;
                    String episodeTitle = program.episodeTitle;
                    Long seasonNumber = program.season;
                    Long episodeNumber = program.episode;

                    // Row id -1 again for the new row; updates address the stored row through
                    // timer.id.
                    if (timer == null) {
                        ContentProviderOperation.Builder builder =
                                ContentProviderOperation.newInsert(TimerContract.timerUri);

                        operations.add(builder
                                .withValues(RecordingTimer.toContentValues(
                                        new RecordingTimer(-1L, timerId, scheduleId, channelId,
                                                recording, complete, sourceId, programId, title, description,
                                                startTime, endTime, posterArtUri, contentRating,
                                                seasonNumber, episodeNumber, episodeTitle)))
                                .build());
                    } else {
                        RecordingTimer updateTimer = new RecordingTimer(-1L, timerId, scheduleId, channelId,
                                recording, complete, sourceId, programId, title, description, startTime, endTime,
                                posterArtUri, contentRating, seasonNumber, episodeNumber, episodeTitle);

                        // Queues an update only when equals reports a difference, so an unchanged
                        // timer produces no operation.
                        if (!updateTimer.equals(timer)) {
                            long rowId = timer.id;
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation.newUpdate(
                                            ContentUris.withAppendedId(
                                                    TimerContract.timerUri, rowId));

                            operations.add(builder
                                    .withValues(RecordingTimer.toContentValues(updateTimer))
                                    .build());
                        }

                        // Whatever is left in the list is stopped afterwards.
                        timers.remove(timer);
                    }
                }

                // Run batches..
                ContentHelper.applyBatchOperations(
                        "se.quanotec.sparkle.extended",
                        operations,
                        extendedCache,
                        mResolver,
                        mHelper);
                // Emptied for reuse by the next source's timers.
                operations.clear();
            } catch (Exception e) {
                Log.e(TAG, "Error while working with timers", e);

                // Marks the source failed so its stored timers survive the cleanup below.
                failedSources.add(record.providerId);
            }
        }

        try {
            // Get all current programs in database when needed.
            ArrayList<ChannelItem> programs = null;

            // Each remaining timer is deleted, may trigger the finished message, announces the
            // stopped session locally and asks TaskReceiver to stop its recording. Timers of
            // failed sources are skipped; a null sourceId throws on intValue and the catch ends
            // the loop.
            for (RecordingTimer timer : timers) {
                // Only delete timers if we have no failed sources for this source.
                if (failedSources.contains(timer.sourceId.intValue())) {
                    continue;
                }

                long rowId = timer.id;

                // Delete these timers from TvProvider.
                mResolver.delete(
                        ContentUris.withAppendedId(TimerContract.timerUri, rowId),
                        null, null);

                // The program list is loaded at most once, on the first timer that is actually
                // deleted, and not at all when no timer is left over.
                if (programs == null) {
                    programs = repository.getAllPrograms();
                }

                // Receives the whole program list; notifyRecordingFinished picks the program that
                // matches this timer.
                notifyRecordingFinished(timer, programs);

                Long channelId = timer.channelId;
                // Broadcast inside the app through LocalBroadcastManager; sent when at least one
                // of channel id or program id is known, and either extra may be null.
                if (channelId != null || timer.programId != null) {
                    // Trigger a finished session event here..
                    String programId = timer.programId;
                    Intent intent = new Intent("se.elvinix.intent.RECORDINGSESSION_RECORDING_STOPPED");
                    intent.putExtra("channel_id", channelId);
                    intent.putExtra("program_id", programId);

                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }

                // Cancel the timer again in case this also started a recording.
                String timerId = timer.timerId;
                // The stop request needs both ids, so a timer missing either gets only the
                // deletion and the local broadcast.
                if (timerId == null) {
                    continue;
                }
                Long timerSourceId = timer.sourceId;
                if (timerSourceId == null) {
                    continue;
                }
                int sourceId = timerSourceId.intValue();

                // Explicit intent to TaskReceiver through the regular broadcast path, carrying the
                // source id as an int and the timer id as a string.
                Intent cancel = new Intent(mContext, TaskReceiver.class);
                cancel.putExtra("sync_source_id", sourceId);
                cancel.putExtra("sync_timer_id", timerId);
                cancel.setAction("se.elvinix.intent.TASK_STOP_RECORDING");

                mContext.sendBroadcast(cancel);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while cleaning up timers: " + e.toString());
        }

        // Recorded programs are synced after timers, so the timer list it loads no longer contains
        // the timers deleted above.
        syncRecordings();

        boolean isBeta = DeviceUtils.isBetaBuild;
        // Home screen surfaces are updated only on devices with the live TV feature: API 26 and up
        // get the preview channel and watch next rows, API 24 and 25 get recommendation
        // notifications, and older releases get neither.
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV)) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O) {
                syncHomeScreenChannel();

                updateWatchNext();
            } else if (sdk >= Build.VERSION_CODES.N) {
                updateRecommendations();
            }
        }

        // Signals the end of the sync once the last stage has returned.
        onSyncComplete();
    }

    /**
     * Reads the recordings that the previous syncRecordings run remembered for this source and
     * handles each whose row is gone from epg. If the purchase check passes, it cancels a matching
     * timer through the source, announces the stopped session and asks TaskReceiver to stop the
     * recording, then removes the recording from the source. epg must be the list loaded before
     * this run changes any row.
     */
    public final void stopStaleRecordings(EpgSource record,
                                          ArrayList<ChannelItem> epg,
                                          ArrayList<RecordingTimer> timers) {
        int sourceId = record.providerId;

        // Extract all previous recordings from this source.
        String key = String.format("%d_recordings_map", Integer.valueOf(sourceId));

        // The key reads like 3_recordings_map for source 3 and is built the same way
        // syncRecordings writes it; a missing key yields the empty default set, so a source
        // without history does nothing.
        for (String entry : mSettings.preferences.getStringSet(key, new HashSet<>())) {
            String[] data = entry.split("\\|");
            if (data.length != 5) {
                // We must get back the exact data.
                continue;
            }

            String internalId = data[0];
            String title = data[1];
            // The numeric fields were written with %d, so Long.valueOf parses them back; a
            // non-numeric field throws NumberFormatException out of this method, and
            // syncRecordings then counts the source as failed.
            Long channelId = Long.valueOf(data[2]);
            Long startTime = Long.valueOf(data[3]);
            Long endTime = Long.valueOf(data[4]);

            ChannelItem current = null;
            for (ChannelItem item : epg) {
                // Rows written by syncRecordings keep the source id in programId and the source's
                // entry id in title, so this pair identifies the remembered recording.
                if (item.programId.longValue() == sourceId && item.title.equals(internalId)) {
                    current = item;
                    break;
                }
            }

            if (current == null) {
                // Nothing is cancelled or removed unless the purchase check succeeds; the
                // remembered set itself is rewritten by syncRecordings later either way.
                boolean isPurchased = DeviceUtils.checkPurchase(
                        mContext, mSync, LibUtils.getInstance().getNativeValueA(), null);
                if (isPurchased) {
                    // Finds a timer by source, title text, channel and the stored start and end
                    // times, the same arguments syncRecordings uses when it builds the entry.
                    RecordingTimer findTimer = ContentHelper.findRecord(
                            sourceId, title, channelId, startTime, endTime, timers);
                    if (findTimer != null) {
                        String programId = findTimer.programId;

                        String timerId = findTimer.timerId;
                        // The stop request below is sent whatever the source did here, as long as
                        // the timer has an id and a source id.
                        record.cancelRecording(timerId, findTimer.scheduleId, false);

                        Long timerChannelId = findTimer.channelId;
                        if (timerChannelId != null || programId != null) {
                            // Trigger a finished session event here..
                            Intent intent = new Intent("se.elvinix.intent.RECORDINGSESSION_RECORDING_STOPPED");
                            intent.putExtra("channel_id", timerChannelId);
                            intent.putExtra("program_id", programId);

                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }

                        // Cancel the timer again in case this also started a recording.
                        if (timerId != null) {
                            Long timerSourceId = findTimer.sourceId;
                            if (timerSourceId != null) {
                                int cancelSourceId = timerSourceId.intValue();

                                Intent cancel = new Intent(mContext, TaskReceiver.class);
                                cancel.putExtra("sync_source_id", cancelSourceId);
                                cancel.putExtra("sync_timer_id", timerId);
                                cancel.setAction("se.elvinix.intent.TASK_STOP_RECORDING");

                                mContext.sendBroadcast(cancel);
                            }
                        }
                    }

                    // Runs whether or not a matching timer was found, as long as the purchase
                    // check passed.
                    record.removeRecording(internalId);
                }
            }
        }
    }

    /**
     * Shows the recording finished message for the first program that
     * ContentHelper.findRecordForKey ties to this timer, and only if now is at most
     * NOTIFICATION_ITERATIONS past its lastPlaybackPosition. Example: lastPlaybackPosition
     * 1,000,000 shows the message for current times up to 1,180,000, while 1,180,001 shows
     * nothing. The scan stops at the first matching program in both cases, so at most one message
     * appears.
     */
    public final void notifyRecordingFinished(RecordingTimer timer, ArrayList<ChannelItem> finished) {
        // Wrapped in a one-element list because the lookup helper takes a list of timers.
        ArrayList<RecordingTimer> activeList = new ArrayList<>();
        activeList.add(timer);

        for (ChannelItem find : finished) {
            RecordingTimer existingTimer = ContentHelper.findRecordForKey(find, activeList);
            if (existingTimer == null) {
                continue;
            }

            if (System.currentTimeMillis() > find.lastPlaybackPosition + NOTIFICATION_ITERATIONS) {
                // Only notify shortly after the recording ended.
                break;
            }

            DeviceUtils.showMessage(
                    mContext,
                    mContext.getString(R.string.notification_recording_finished),
                    find.description);

            break;
        }
    }

    /**
     * Keeps one preview channel whose internal_provider_id is homescreen_recordings, creating or
     * updating it, then mirrors the unexpired recorded programs into its preview programs.
     * Programs are written only when the channel's current list differs in count, order, id or
     * poster art; otherwise nothing is written. If the channel can be neither found nor created,
     * the method returns before touching programs.
     */
    public final void syncHomeScreenChannel() {
        ContentValues recordChannel = null;
        try (Cursor cursor = mResolver.query(TvContract.Channels.CONTENT_URI,
                new String[] {
                        "_id",
                        "type",
                        "internal_provider_id",
                        "display_name",
                        "app_link_intent_uri"
                },
                null, null, null)) {
            // A row is taken only if its type is TYPE_PREVIEW and its internal provider id
            // matches; the first such row wins and its five columns are copied. A null type
            // throws, and the catch below logs it.
            while (cursor != null && cursor.moveToNext()) {
                if (!cursor.getString(1).equals("TYPE_PREVIEW")
                        || !"homescreen_recordings".equals(cursor.getString(2))) {
                    continue;
                }

                DatabaseUtils.cursorRowToContentValues(cursor, recordChannel = new ContentValues());

                break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while getting recordings home screen channel", e);
        }

        Intent appLinkIntent;
        TvSettings settings = new TvSettings(mContext);
        // With the custom DVR the channel opens DvrActivity in this app; otherwise it names an
        // activity of another package by component, which resolves only if that package is
        // installed.
        if (settings.isCustomDvrEnabled()) {
            appLinkIntent = new Intent(mContext, DvrActivity.class)
                    .putExtra("sync_internal", mSync)
                    .putExtra("FROM_HOME", true);
        } else {
            appLinkIntent = new Intent();
            appLinkIntent.setComponent(new ComponentName(
                    "com.google.android.tv",
                    "com.android.tv.dvr.ui.browse.DvrBrowseActivity"));
        }

        ContentValues values = new ContentValues();
        values.put("type", "TYPE_PREVIEW");
        values.put("internal_provider_id", "homescreen_recordings");
        values.put("display_name", mContext.getString(R.string.homescreen_recordings));
        if (appLinkIntent != null) {
            // Stored in intent: URI form so the launcher can rebuild the intent from the string.
            Uri appLinkUri = Uri.parse(appLinkIntent.toUri(Intent.URI_INTENT_SCHEME));
            values.put("app_link_intent_uri", appLinkUri == null ? null : appLinkUri.toString());
        }

        Uri recordChannelUri = null;
        try {
            // Compares the stored columns, minus _id, with the desired values. ContentValues
            // equality checks every key and value, so any differing or extra column causes all
            // desired values to be written.
            if (recordChannel != null) {
                Long existingId = recordChannel.getAsLong("_id");
                // Falls back to -1 when the stored _id cannot be read as a long.
                recordChannelUri = TvContract.buildChannelUri(existingId == null ? -1L : existingId);
                ContentValues updateValues =
                        new ContentValues(recordChannel);
                updateValues.remove("_id");
                ContentValues compareChannel = new ContentValues();
                compareChannel.putAll(values);
                if (!updateValues.equals(compareChannel)) {
                    ContentValues updateChannel = new ContentValues();
                    updateChannel.putAll(values);
                    mResolver.update(
                            recordChannelUri,
                            updateChannel,
                            null,
                            null);
                }
            } else {
                ContentValues newChannel = new ContentValues();
                newChannel.putAll(values);
                // A new channel gets the small app icon as its logo and, on API 26 and up, a
                // request to become browsable; a failure there is logged without undoing the
                // insert.
                recordChannelUri = mResolver.insert(
                        TvContract.Channels.CONTENT_URI,
                        newChannel);
                if (recordChannelUri != null) {
                    // Set channel logo
                    try {
                        long channelId = ContentUris.parseId(recordChannelUri);
                        ChannelLogoUtils.storeChannelLogo(
                                mContext, channelId,
                                DeviceUtils.resourceUri(mContext, R.drawable.icon_small));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            TvContract.requestChannelBrowsable(mContext, channelId);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to set recordings channel logotype", e);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Ignored.
        } catch (Exception e) {
            Log.w(TAG, "Unable to setup home screen channel for recordings", e);
        }

        if (recordChannelUri == null) {
            // Not much we can do without a channel.
            return;
        }

        try {
            TvRepository repository = new TvRepository(mContext);

            // Get all current programs in database.
            ArrayList<ChannelItem> epg = repository.getAllPrograms();

            // Remove all old programs.
            long currentTime = System.currentTimeMillis();
            // A recorded program stays on the channel until its durationMillis, which
            // syncRecordings sets to one day after the first insert; rows without one or already
            // past it are dropped.
            LinkedHashMap<Long, ChannelItem> hashed = new LinkedHashMap<>();
            for (ChannelItem item : epg) {
                if (item.durationMillis != null && currentTime <= item.durationMillis) {
                    hashed.put(item.rowId, item);
                }
            }

            boolean shouldUpdateAll = false;

            // Existing previews in the order the repository returns them; the positional check
            // below expects that order to match the program list.
            ArrayList<ChannelProgram> previewPrograms = repository.getPreviewProgramsByChannel(
                    ContentUris.parseId(recordChannelUri));

            Uri logoUri = DeviceUtils.resourceUri(mContext, R.drawable.recording);

            // A count mismatch alone forces a rewrite and skips the per-item checks.
            if (previewPrograms.size() != hashed.size()) {
                shouldUpdateAll = true;
            }

            if (!shouldUpdateAll) {
                ArrayList<Long> newEpg = new ArrayList<>(hashed.keySet());
                // Walks both lists in step: the i-th preview must carry the i-th program's title
                // as internal provider id and the same poster URI. Aspect ratio and other fields
                // are not compared, so a change only there triggers no rewrite.
                for (int i = 0; i < previewPrograms.size(); i++) {
                    if (!previewPrograms.get(i).internalProviderId.equals(
                            hashed.get(newEpg.get(i)).title)) {
                        shouldUpdateAll = true;
                        break;
                    }

                    Uri posterArtUri = logoUri;
                    ChannelItem channelItem = hashed.get(newEpg.get(i));
                    // Custom artwork is used only when every bit of getLibraryVersion() is set in
                    // mSync. Example: version 4 with mSync 6 gives 6 & 4 = 4, so artwork is used;
                    // with mSync 2 the result is 0 and the recording drawable stays. A program
                    // with releaseYear set gets recording art by row id; otherwise one with
                    // sequenceNumber gets channel art.
                    if ((MultiAdapter.getLibraryVersion() & mSync) == MultiAdapter.getLibraryVersion()) {
                        if (channelItem.releaseYear != null) {
                            posterArtUri =
                                    ImageUris.buildRecordingActionUri(mSync, channelItem.rowId);
                        } else if (channelItem.sequenceNumber != null) {
                            posterArtUri =
                                    ImageUris.buildChannelActionUri(mSync, channelItem.sequenceNumber);
                        }
                    }

                    if (!Objects.equals(posterArtUri, previewPrograms.get(i).posterArtUri)) {
                        shouldUpdateAll = true;
                        break;
                    }
                }
            }

            // Update if items are not equal.
            if (shouldUpdateAll) {
                // Update or insert programs that has changed.
                for (Map.Entry<Long, ChannelItem> entry : hashed.entrySet()) {
                    long key = entry.getKey();

                    // Create preview program.
                    Uri posterArtUri = logoUri;
                    Integer aspectRatio = 0;
                    ChannelItem channelItem = entry.getValue();
                    if ((MultiAdapter.getLibraryVersion() & mSync) ==
                            MultiAdapter.getLibraryVersion()) {
                        if (channelItem.releaseYear != null) {
                            posterArtUri = ImageUris.buildRecordingActionUri(
                                    mSync, channelItem.rowId);
                        } else if (channelItem.sequenceNumber != null) {
                            posterArtUri = ImageUris.buildChannelActionUri(
                                    mSync, channelItem.sequenceNumber);
                            // Only channel art gets a measured aspect ratio; recording art and the
                            // drawable keep 0.
                            aspectRatio = DeviceUtils
                                    .getImageAspectRatioKey(mContext, posterArtUri);
                        }
                    }

                    Intent recordingIntent = createRecordingIntent(key);

                    // The preview video URI is the preview programs URI with the recording's row
                    // id appended and an input parameter naming this app's preview recording input
                    // service.
                    Uri previewVideoUri = ContentUris.withAppendedId(
                            TvContract.PreviewPrograms.CONTENT_URI, channelItem.rowId)
                            .buildUpon()
                            .appendQueryParameter(
                                    "input",
                                    TvContract.buildInputId(new ComponentName(
                                            "se.quanotec.sparkle",
                                            "se.quanotec.sparkle.PreviewRecordingInputService")))
                            .build();

                    // Going through strings turns an empty URI into null rather than an empty Uri
                    // object.
                    String posterArtString = posterArtUri != null ? posterArtUri.toString() : null;
                    Uri posterUri = !TextUtils.isEmpty(posterArtString) ? Uri.parse(posterArtString) : null;
                    String intentString = recordingIntent != null
                            ? recordingIntent.toUri(Intent.URI_INTENT_SCHEME) : null;
                    Uri intentUri = !TextUtils.isEmpty(intentString) ? Uri.parse(intentString) : null;

                    // sortKey holds the entry's addedTime in milliseconds and is divided by 1000,
                    // so 90,000 becomes 90; a null sortKey throws and the catch ends the method.
                    ChannelProgram previewProgram =
                            new ChannelProgram(
                                    -1L,
                                    mContext.getPackageName(),
                                    ContentUris.parseId(recordChannelUri),
                                    3,
                                    channelItem.description,
                                    channelItem.country,
                                    posterUri,
                                    aspectRatio,
                                    channelItem.title,
                                    channelItem.sortKey / 1000L,
                                    intentUri,
                                    channelItem.programId,
                                    previewVideoUri.toString());

                    // Existing previews are matched by internal provider id against the program
                    // title regardless of position, so a reordered list is still updated in place.
                    ChannelProgram findProgram = null;
                    for (int i = 0; i < previewPrograms.size(); i++) {
                        if (Objects.equals(previewPrograms.get(i).internalProviderId, channelItem.title)) {
                            findProgram = previewPrograms.get(i);
                            break;
                        }
                    }

                    // New titles are inserted; matched previews are updated only when they differ,
                    // then removed from the list so only unmatched rows remain for deletion.
                    if (findProgram == null) {
                        mContext.getContentResolver().insert(
                                TvContract.PreviewPrograms.CONTENT_URI,
                                ChannelProgram.toContentValues(previewProgram));
                    } else {
                        if (!previewProgram.equals(findProgram)) {
                            mContext.getContentResolver().update(
                                    TvContract.buildPreviewProgramUri(
                                            findProgram.rowId.longValue()),
                                    ChannelProgram.toContentValues(previewProgram),
                                    null,
                                    null);
                        }

                        previewPrograms.remove(findProgram);
                    }
                }
            }

            // Deletion runs only after a rewrite: when nothing was judged changed, previewPrograms
            // still holds every current row and must not be deleted.
            if (shouldUpdateAll) {
                // Delete unused programs.
                for (ChannelProgram output : previewPrograms) {
                    repository.deletePreviewProgram(output.rowId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while working with preview programs", e);
        }
    }

    /**
     * Builds the launch intent for one recorded program row: RecordingActivity in this app with
     * the row id when the custom DVR is on, otherwise a details activity of another package
     * addressed by component with the id in record_id. Both variants start a new task; the in-app
     * one also clears any existing task.
     */
    public final Intent createRecordingIntent(long recordingsId) {
        Intent appLinkIntent;
        if (mSettings.isCustomDvrEnabled()) {
            appLinkIntent = new Intent(mContext, RecordingActivity.class)
                    .putExtra("sync_internal", mSync)
                    .putExtra("RECORDING_ID", recordingsId)
                    .putExtra("FROM_HOME", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            appLinkIntent = new Intent()
                    .setComponent(new ComponentName(
                            "com.google.android.tv",
                            "com.android.tv.ui.DetailsActivity"))
                    .putExtra("record_id", recordingsId)
                    .putExtra("details_view_type", 3)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return appLinkIntent;
    }

    /**
     * Same target as createRecordingIntent, wrapped in a PendingIntent through a one-entry task
     * stack for use by a notification.
     */
    public final PendingIntent createRecordingPendingIntent(String title, long recordingsId) {
        Intent appLinkIntent;
        if (mSettings.isCustomDvrEnabled()) {
            appLinkIntent = new Intent(mContext, RecordingActivity.class)
                    .putExtra("sync_internal", mSync)
                    .putExtra("RECORDING_ID", recordingsId)
                    .putExtra("FROM_HOME", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            appLinkIntent = new Intent()
                    .setComponent(new ComponentName(
                            "com.google.android.tv",
                            "com.android.tv.ui.DetailsActivity"))
                    .putExtra("record_id", recordingsId)
                    .putExtra("details_view_type", 3)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntent(appLinkIntent);
        // The title becomes the action so intents for different recordings are not equal under
        // Intent.filterEquals, which ignores extras; with request code 0 and FLAG_UPDATE_CURRENT,
        // equal intents would share one PendingIntent carrying the last recording's id.
        appLinkIntent.setAction(title);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare its mutability or creation fails; this one is
        // marked mutable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return stackBuilder.getPendingIntent(0, flags);
    }

    /**
     * Syncs recorded programs from every source into the recorded programs table with the same
     * claim, batch and cleanup pattern as the schedule stage. Each created source first has its
     * stale remembered recordings stopped, then reports its entries. New or changed rows are
     * written with channel, times, artwork and key; new rows get a one-day expiry and may trigger
     * a recording started message. Afterwards each source's remembered set is replaced, and stored
     * rows no entry matched are deleted unless their source failed.
     */
    public final void syncRecordings() {
        TvRepository repository = new TvRepository(mContext);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ArrayList<Integer> failedSources = new ArrayList<>();
        // Loaded before any change: stopStaleRecordings reads it per source, and matched rows are
        // removed from it so the leftovers can be deleted at the end.
        ArrayList<ChannelItem> epg = repository.getAllPrograms();
        // Timers as they stand after the timer stage; used for the dedup time window, for
        // computing startTime and for the recording started message.
        ArrayList<RecordingTimer> timers = repository.getAllTimers();

        LinkedHashMap<EpgSource, ArrayList<ContentItem>> hashed = new LinkedHashMap<>();
        HashMap<String, List<EpgSource>> cleanList = new HashMap<>();
        for (Integer sourceId : mSettings.getSourceIds(true)) {
            try {
                EpgSource record = ChannelKind.createRecord(mContext, mSettings, null, sourceId);
                if (record != null) {
                    // Stop recordings that are no longer reported by this source.
                    stopStaleRecordings(record, epg, timers);

                    // Hash the programs.
                    ArrayList<ContentItem> entries = record.getChannelGroups();

                    hashed.put(record, entries);

                    if (mSettings.getSourceIds(true).size() > 1) {
                        for (ContentItem entry : entries) {
                            if (!cleanList.containsKey(entry.id)) {
                                cleanList.put(entry.id, new ArrayList<>());
                            }
                            cleanList.get(entry.id).add(record);
                        }
                    }
                }
            } catch (Exception e) {
                failedSources.add(sourceId);

                Log.e(TAG, "Error while handling recordings for multiple sources", e);
            }
        }

        // Dedup tries, in order: an existing recorded row for the id, then a timer on the same
        // source and channel whose window contains the entry, then a channel on this source.
        if (hashed.keySet().size() > 1) {
            for (EpgSource record : hashed.keySet()) {
                entries:
                for (ContentItem entry : hashed.get(record)) {
                    String uid = entry.id;
                    String channelKey = entry.title;
                    if (cleanList.containsKey(uid)) {
                        ChannelItem findProgram = null;
                        for (EpgSource source : cleanList.get(uid)) {
                            findProgram = findRecording(source.providerId, uid, epg);
                            if (findProgram == null) {
                                continue;
                            }

                            if (!Objects.equals(findProgram.programId, (long) record.providerId)) {
                                // The program belongs to another source.
                                continue entries;
                            }
                            break;
                        }

                        // Try finding a timer instead of a program.
                        RecordingTimer findTimer = null;
                        if (findProgram == null) {
                            searchSources:
                            for (EpgSource source : cleanList.get(uid)) {
                                Channel channel = repository.findChannelInfo(channelKey, source.providerId);
                                if (channel == null) {
                                    continue;
                                }

                                // A timer matches when its source and channel agree and the entry
                                // fits inside it: addedTime no earlier than timer.startTime and
                                // lastPlayed no greater than timer.duration. Example: startTime
                                // 1,000 and duration 60,000 match an entry with addedTime 5,000
                                // and lastPlayed 30,000. Any null among these values rules the
                                // timer out.
                                for (RecordingTimer timer : timers) {
                                    Long timerStart = timer.startTime;
                                    Long timerDuration = timer.duration;
                                    if (Objects.equals(timer.sourceId, (long) source.providerId)
                                            && Objects.equals(timer.channelId, channel.id)
                                            && entry.addedTime != null && timerStart != null
                                            && entry.addedTime >= timerStart
                                            && entry.lastPlayed != null && timerDuration != null
                                            && entry.lastPlayed <= timerDuration) {
                                        findTimer = timer;
                                        break;
                                    }
                                }

                                // The first source whose channel yields a matching timer decides;
                                // if that timer belongs to another source, this record gives up
                                // the id.
                                if (findTimer != null) {
                                    if (!Objects.equals(findTimer.sourceId, (long) record.providerId)) {
                                        // The timer belongs to another source.
                                        continue entries;
                                    }
                                    break searchSources;
                                }
                            }
                        }

                        // If we have no program or timer for this program, try selecting a channel instead.
                        Channel existingChannel = null;
                        if (findProgram == null && findTimer == null) {
                            existingChannel = repository.findChannelInfo(channelKey, record.providerId);
                        }

                        if (findProgram == null && findTimer == null && existingChannel == null) {
                            continue;
                        }

                        for (EpgSource source : cleanList.get(uid)) {
                            if (source.providerId != record.providerId) {
                                // Remove programs not from this source but belong to the same recording.
                                for (ContentItem findEntry : hashed.get(source)) {
                                    if (findEntry.id.equals(uid)) {
                                        hashed.get(source).remove(findEntry);

                                        break;
                                    }
                                }
                            }
                        }

                        // Remove this program since it is no longer needed.
                        cleanList.remove(uid);
                    }
                }
            }

            // Unlike schedules and timers, unclaimed recordings are kept: the first source listed
            // for the id keeps its entry and every other source loses it.
            for (String uid : cleanList.keySet()) {
                // Let's exclude programs from other sources.
                EpgSource original = cleanList.get(uid).get(0);
                for (EpgSource skip : cleanList.get(uid)) {
                    if (skip.providerId != original.providerId) {
                        for (ContentItem findEntry : hashed.get(skip)) {
                            if (findEntry.id.equals(uid)) {
                                hashed.get(skip).remove(findEntry);

                                break;
                            }
                        }
                    }
                }
            }
        }

        // Loop all programs.
        for (EpgSource record : hashed.keySet()) {
            if (record == null) {
                continue;
            }

            try {
                // Collects this source's entries in FORMAT_FOR_RECORDING form; stored after the
                // batch and read by stopStaleRecordings on the next run.
                HashSet<String> history = new HashSet<>();

                // Count programs per title to detect repeated programs.
                HashMap<String, Integer> episodeCounts = new HashMap<>();
                // Counts entries per poster value, the text later stored as the description. The
                // padding program string is then removed, so padding entries never get the
                // repeated-title key below.
                for (ContentItem entry : hashed.get(record)) {
                    if (episodeCounts.containsKey(entry.poster)) {
                        episodeCounts.put(entry.poster, episodeCounts.get(entry.poster) + 1);
                    } else {
                        episodeCounts.put(entry.poster, 1);
                    }
                }

                if (episodeCounts.containsKey(mContext.getString(R.string.epg_padding_program))) {
                    episodeCounts.remove(mContext.getString(R.string.epg_padding_program));
                }

                for (ContentItem entry : hashed.get(record)) {
                    ChannelItem program = findRecording(record.providerId, entry.id, epg);

                    // Make sure we always connect recordings to a valid channel.
                    Channel channel = null;
                    if (program == null) {
                        channel = repository.findChannelInfo(entry.title, record.providerId);
                    }

                    // program.sequenceNumber is unboxed here, so a stored row without one throws
                    // and fails the whole source; a new entry with no channel falls back to 0.
                    long channelId;
                    if (program != null) {
                        channelId = program.sequenceNumber;
                    } else if (channel != null) {
                        channelId = channel.id;
                    } else {
                        channelId = 0L;
                    }

                    // entry.addedTime and entry.lastPlayed are unboxed here. A null in either
                    // throws, and the whole source is counted as failed.
                    RecordingTimer timer = ContentHelper.findRecord(
                            record.providerId, entry.poster, channelId,
                            entry.addedTime, entry.addedTime + entry.lastPlayed, timers);

                    // title holds the entry id and programId the source id, which is how
                    // findRecording and stopStaleRecordings find this row again.
                    ChannelItem.ChannelItemBuilder builder =
                            new RecordingMapper.RecordingBuilder();
                    mContext.getPackageName();
                    builder.title = entry.id;
                    builder.programId = (long) record.providerId;

                    // Prepare this program.
                    builder.sequenceNumber = channelId;
                    builder.description = entry.poster;
                    builder.country = entry.backdrop;
                    builder.thumbnailUri = entry.releaseYear;
                    builder.sortKey = entry.addedTime;
                    builder.lastPlaybackPosition = entry.addedTime + entry.lastPlayed;
                    // Without a timer, startTime takes lastPlayed directly. With one, it is the
                    // timer's duration minus how far past the timer start the entry was added.
                    // Example: timer.startTime 1,000, timer.duration 60,000 and addedTime 6,000
                    // give 60,000 - 5,000 = 55,000. A null timer.duration or timer.startTime
                    // throws here.
                    builder.startTime = timer == null
                            ? entry.lastPlayed
                            : timer.duration - (entry.addedTime - timer.startTime);
                    builder.posterArtUri = entry.trailer;
                    builder.previewVideoUri = entry.source;

                    // cast and directors both receive the entry's tags passed through the genre
                    // encoding; null or empty tags leave both null.
                    String[] genre = entry.tags;
                    if ((genre != null) && (genre.length > 0)) {
                        builder.cast = TvContract.Programs.Genres.decode(TvContract.Programs.Genres.encode(genre));
                    } else {
                        builder.cast = null;
                    }
                    genre = entry.tags;
                    if ((genre != null) && (genre.length > 0)) {
                        builder.directors = TvContract.Programs.Genres.decode(TvContract.Programs.Genres.encode(genre));
                    } else {
                        builder.directors = null;
                    }
                    builder.releaseYear = entry.rating;
                    builder = builder
                            .setEndTime(entry.size)
                            .setReleaseTime(entry.duration);

                    // The custom DVR uses the key reported by the source.
                    String keyId = null;
                    // With the custom DVR the key is the source-reported plot value. Otherwise
                    // only poster values seen more than once on this source with a positive
                    // duration get packageName/poster: two entries titled News with duration 1,800
                    // both get package/News. Every other entry gets a null key.
                    if (mSettings.isCustomDvrEnabled()) {
                        keyId = entry.plot;
                    } else if (episodeCounts.containsKey(entry.poster) &&
                            episodeCounts.get(entry.poster) > 1 &&
                            entry.duration != null &&
                            entry.duration > 0) {
                        keyId = mContext.getPackageName() + "/" + entry.poster;
                    }

                    builder.intentUri = keyId;

                    // Remember this recording so it can be stopped once the source drops it.
                    ChannelItem item = builder.build();
                    // Added for every entry built here, whether or not a write follows, so the
                    // remembered set lists all entries this source kept this run.
                    history.add(String.format(
                            FORMAT_FOR_RECORDING,
                            item.title, item.description, item.sequenceNumber, item.sortKey, item.lastPlaybackPosition));

                    // New rows expire one day after this insert; updates carry the stored
                    // durationMillis over, so the expiry never moves on later syncs.
                    if (program == null) {
                        ChannelItem newItem = new RecordingMapper.RecordingBuilder()
                                .copyFrom(item)
                                .setDurationMillis(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1L))
                                .build();

                        ContentProviderOperation.Builder operationBuilder =
                                ContentProviderOperation.newInsert(RecordedProgramContract.CONTENT_URI);

                        operations.add(operationBuilder
                                .withValues(RecordingMapper.toContentValues(newItem))
                                .build());

                        // Shows the recording started message when a timer is tied to the new row
                        // and now lies strictly between the timer start and start plus duration.
                        // Example: start 10,000 and duration 5,000 show it at 12,000 but not at
                        // 15,000. A null startTime throws and fails the source.
                        RecordingTimer activeTimer = ContentHelper.findRecordForKey(newItem, timers);
                        if (activeTimer != null) {
                            Long timerStart = activeTimer.startTime;
                            long currentTime = System.currentTimeMillis();
                            if (currentTime > timerStart) {
                                long start = timerStart;
                                if (currentTime < activeTimer.duration + start) {
                                    DeviceUtils.showMessage(
                                            mContext,
                                            mContext.getString(R.string.notification_recording_started),
                                            newItem.description);
                                }
                            }
                        }
                    } else {
                        // Besides the stored expiry, internalProviderFlag and weight are copied
                        // from the stored row, so values the source does not supply survive the
                        // update.
                        if (!item.equals(program)) {
                            ChannelItem newItem = new RecordingMapper.RecordingBuilder()
                                    .copyFrom(item)
                                    .setDurationMillis(program.durationMillis)
                                    .setInternalProviderFlag(program.internalProviderFlag)
                                    .setWeight(program.weight)
                                    .build();

                            long recordingId = program.rowId;
                            ContentProviderOperation.Builder operationBuilder =
                                    ContentProviderOperation.newUpdate(
                                            ContentUris.withAppendedId(
                                                    RecordedProgramContract.CONTENT_URI,
                                                    recordingId));

                            operations.add(operationBuilder
                                    .withValues(RecordingMapper.toContentValues(newItem))
                                    .build());
                        }

                        // Whatever is left in the list is deleted afterwards.
                        epg.remove(program);
                    }
                }

                // Run batches..
                ContentHelper.applyBatchOperations(
                        "se.quanotec.sparkle.base",
                        operations,
                        recordingCache,
                        mResolver,
                        mHelper);
                // Emptied so the next source's batch starts with no operations.
                operations.clear();

                int sourceId = record.providerId;
                // Replaces this source's remembered set once its batch went through, or removes
                // the key when the source kept nothing. If the batch throws this is skipped and
                // the previous set stays.
                SharedPreferences.Editor editor = mSettings.preferences.edit();
                if (history.size() > 0) {
                    editor.putStringSet(String.format("%d_recordings_map", Integer.valueOf(sourceId)), history);
                } else {
                    editor.remove(String.format("%d_recordings_map", Integer.valueOf(sourceId)));
                }
                editor.apply();
            } catch (Exception e) {
                Log.e(TAG, "Error while working with recordings", e);

                failedSources.add(record.providerId);
            }
        }

        try {
            // Leftover rows are deleted one at a time unless their source failed; a row with a
            // null programId throws on intValue and the catch ends the loop.
            for (ChannelItem program : epg) {
                // Only delete programs if we have no failed sources for this source.
                if (!failedSources.contains(program.programId.intValue())) {
                    long programId = program.rowId;

                    // Delete these recordings from TvProvider.
                    mResolver.delete(
                            ContentUris.withAppendedId(RecordedProgramContract.CONTENT_URI, programId),
                            null, null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while cleaning up recordings: " + e.toString());
        }
    }

    /**
     * Posts one notification per unexpired recorded program among the last ten rows returned by
     * the repository, and reposts them only when the posted ids or images no longer match.
     * Notification ids are positions 0 to 9, so a rewrite replaces earlier notifications in place
     * and cancels unused positions. run calls this only on API 24 and 25, where notifications need
     * no channel, so the channel id below is null.
     */
    public final void updateRecommendations() {
        try {
            TvRepository repository = new TvRepository(mContext);
            long currentTime = System.currentTimeMillis();

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Get all current programs in database.
            ArrayList<ChannelItem> epg = repository.getAllPrograms();

            // Reverse and only get new programs.
            Collections.reverse(epg);
            // Reversing and trimming keeps the last ten rows of the repository's order, last one
            // first; expiry is applied after the trim, so fewer than ten may remain even when
            // older unexpired rows exist.
            while (epg.size() > MAX_RECOMMENDATIONS) {
                epg.remove(epg.size() - 1);
            }

            // Remove all old programs.
            LinkedHashMap<Long, ChannelItem> hashed = new LinkedHashMap<>();
            for (ChannelItem item : epg) {
                if (item.durationMillis != null && currentTime <= item.durationMillis) {
                    hashed.put(item.rowId, item);
                }
            }

            // Setup existing recommendations.
            LinkedHashMap<Long, String> recommended = new LinkedHashMap<>();
            // Reads id and image back from the extras of every active notification of this app;
            // one without these extras maps to id 0 and a null image.
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                Notification item = notification.getNotification();
                if (item != null) {
                    Bundle extras = item.extras;
                    recommended.put(extras.getLong("id"),
                            extras.getString("image"));
                }
            }

            boolean shouldUpdateAll = false;

            // A count mismatch alone forces a repost.
            if (recommended.size() != hashed.size()) {
                shouldUpdateAll = true;
            }

            // Posted ids are reversed and compared by position with the kept programs; for a
            // program with releaseYear set, the stored image must equal it too.
            if (!shouldUpdateAll) {
                ArrayList<Long> newEpg = new ArrayList<>(recommended.keySet());
                Collections.reverse(newEpg);

                ArrayList<Long> oldEpg = new ArrayList<>(hashed.keySet());
                for (int a = 0; a < newEpg.size(); a++) {
                    if (!newEpg.get(a).equals(oldEpg.get(a)) ||
                            (hashed.get(oldEpg.get(a)).releaseYear != null &&
                                    !hashed.get(oldEpg.get(a)).releaseYear.equals(recommended.get(newEpg.get(a))))) {
                        shouldUpdateAll = true;
                        break;
                    }
                }
            }

            if (shouldUpdateAll) {
                // Update or insert programs that has changed.
                int index = 0;
                for (Map.Entry<Long, ChannelItem> entry : hashed.entrySet()) {
                    long key = entry.getKey();
                    ChannelItem channelItem = entry.getValue();

                    String groupKey = DeviceUtils.getAppLabel(mContext, true).toLowerCase();
                    PendingIntent contentIntent = createRecordingPendingIntent(channelItem.title, key);

                    EpgSource record = ChannelKind.createRecord(
                            mContext, mSettings, null, channelItem.programId.intValue());
                    // A skipped program does not advance index, so posted notification ids stay
                    // contiguous from 0.
                    if (record == null) {
                        continue;
                    }

                    // Download the artwork into a bitmap.
                    Bitmap image = null;
                    String imageUri = null;
                    // Artwork is fetched under the same library bit test as the home screen: the
                    // source writes the image into memory and BitmapFactory decodes it. A false
                    // return, an IOException or undecodable bytes leave image null, which falls
                    // back to the recording drawable.
                    if ((MultiAdapter.getLibraryVersion() & mSync) ==
                            MultiAdapter.getLibraryVersion()) {
                        if (channelItem.releaseYear != null) {
                            // imageUri is set only for releaseYear images, so channel logos are
                            // never part of the next run's image comparison.
                            imageUri = channelItem.releaseYear;
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            try {
                                if (record.writeStream(
                                        mContext,
                                        channelItem.releaseYear,
                                        stream,
                                        null)) {
                                    byte[] byteData = stream.toByteArray();
                                    image = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
                                }
                            } catch (IOException e) {
                                image = null;
                            }
                        } else if (channelItem.sequenceNumber != null) {
                            Channel channelInfo =
                                    repository.getChannelInfoById(channelItem.sequenceNumber);
                            if (channelInfo != null &&
                                    channelInfo.logotype != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                try {
                                    if (record.writeStream(
                                            mContext,
                                            channelInfo.logotype,
                                            stream,
                                            null)) {
                                        byte[] byteData = stream.toByteArray();
                                        image = BitmapFactory.decodeByteArray(
                                                byteData, 0, byteData.length);
                                    }
                                } catch (IOException e) {
                                    image = null;
                                }
                            }
                        }
                    }

                    if (image == null) {
                        image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.recording);
                    }

                    Bundle extras = new Bundle();
                    // These extras are what the next run reads back from getActiveNotifications to
                    // decide whether anything changed.
                    extras.putLong("id", key);
                    extras.putString("image", imageUri);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, (String) null);
                    builder.addExtras(extras);
                    builder.setContentTitle(channelItem.description);
                    builder.setContentText("Recording");
                    // Sort key in seconds as text: a sortKey of 90,000 gives "90".
                    builder.setSortKey(String.valueOf(channelItem.sortKey.longValue() / 1000L));
                    builder.setLocalOnly(true);
                    builder.setColor(mContext.getResources().getColor(android.R.color.darker_gray));
                    builder.setCategory("recommendation");
                    builder.setLargeIcon(image);
                    builder.setSmallIcon(R.mipmap.ic_simple);
                    builder.setContentIntent(contentIntent);
                    builder.setGroup(groupKey);
                    NotificationCompat.Style style = new NotificationCompat.BigTextStyle();
                    style.setBuilder(builder);
                    NotificationCompat.Builder styleBuilder = builder;
                    Notification notification = styleBuilder != null ? styleBuilder.build() : null;

                    // The id equals the position, so posting reuses ids from 0 upward and replaces
                    // whatever was shown there.
                    notificationManager.notify(index++, notification);
                }

                // Positions not used by this run are cleared.
                for (int stale = index; stale < MAX_RECOMMENDATIONS; stale++) {
                    notificationManager.cancel(stale);
                }

                // With nothing to recommend, every notification of this app is cancelled, not only
                // ids 0 to 9.
                if (hashed.entrySet().size() == 0) {
                    notificationManager.cancelAll();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while working with recommendations", e);
        }
    }

    /**
     * Mirrors partly watched recorded programs into the watch next row, matched by title as
     * internal provider id, and writes only when count, engagement time, position or poster
     * differ. After a rewrite, stored rows that no program matched are deleted, except that rows
     * with watchNextType 3 are deleted only once their availability is 0.
     */
    public final void updateWatchNext() {
        try {
            TvRepository repository = new TvRepository(mContext);
            ArrayList<ChannelItem> epg = repository.getAllPrograms();

            // Keep programs that have not been watched to the end.
            LinkedHashMap<Long, ChannelItem> hashed = new LinkedHashMap<>();
            for (ChannelItem item : epg) {
                // Kept when weight is more than 5,000 below startTime. Example: startTime 20,000
                // keeps a weight of 14,999 but drops 15,000; a null weight is dropped, and a null
                // startTime with a non-null weight throws, which the catch turns into ending the
                // method.
                if (item.weight != null &&
                        item.weight < item.startTime - 5000L) {
                    hashed.put(item.rowId, item);
                }
            }

            ArrayList<WatchNextProgram> previewPrograms = repository.getWatchNextPrograms(3);

            // Rows with watchNextType 3 stay out of this map, so they count neither toward the
            // size check nor as matches.
            HashMap<String, WatchNextProgram> previewHashed = new HashMap<String, WatchNextProgram>();
            for (WatchNextProgram preview : previewPrograms) {
                if (preview.watchNextType.intValue() == 3) {
                    continue;
                }

                previewHashed.put(preview.internalProviderId, preview);
            }

            Uri logoUri = DeviceUtils.resourceUri(mContext, R.drawable.recording);

            boolean shouldUpdateAll = false;
            if (previewHashed.size() != hashed.size()) {
                shouldUpdateAll = true;
            }

            if (!shouldUpdateAll) {
                for (ChannelItem entry : hashed.values()) {
                    WatchNextProgram previewProgram = previewHashed.get(entry.title);
                    if (previewProgram == null) {
                        shouldUpdateAll = true;
                        break;
                    }

                    // Only browsable programs are compared.
                    if (previewProgram.availability == null ||
                            previewProgram.availability.intValue() != 1) {
                        continue;
                    }

                    // A null value on the program side skips that check, so it alone never forces
                    // a rewrite.
                    if (entry.internalProviderFlag != null
                            && !entry.internalProviderFlag.equals(previewProgram.lastEngagementTimeUtcMillis)) {
                        shouldUpdateAll = true;
                        break;
                    }

                    if (entry.weight != null
                            && !entry.weight.equals(previewProgram.lastPlaybackPositionMillis)) {
                        shouldUpdateAll = true;
                        break;
                    }

                    Uri posterArtUri = logoUri;
                    if ((MultiAdapter.getLibraryVersion() & mSync) ==
                            MultiAdapter.getLibraryVersion()) {
                        if (entry.releaseYear != null) {
                            posterArtUri = ImageUris.buildRecordingActionUri(
                                    mSync, entry.rowId);
                        } else if (entry.sequenceNumber != null) {
                            posterArtUri = ImageUris.buildChannelActionUri(
                                    mSync, entry.sequenceNumber);
                        }
                    }

                    if (!Objects.equals(posterArtUri, previewProgram.posterArtUri)) {
                        shouldUpdateAll = true;
                        break;
                    }
                }
            }

            if (shouldUpdateAll) {
                // Update or insert programs that has changed.
                for (Map.Entry<Long, ChannelItem> entry : hashed.entrySet()) {
                    long key = entry.getKey();

                    // Create watch next program.
                    Uri posterArtUri = logoUri;
                    Integer aspectRatio = 0;
                    ChannelItem channelItem = entry.getValue();
                    if ((MultiAdapter.getLibraryVersion() & mSync) ==
                            MultiAdapter.getLibraryVersion()) {
                        if (channelItem.releaseYear != null) {
                            posterArtUri = ImageUris.buildRecordingActionUri(
                                    mSync, channelItem.rowId);
                        } else if (channelItem.sequenceNumber != null) {
                            posterArtUri = ImageUris.buildChannelActionUri(
                                    mSync, channelItem.sequenceNumber);
                            aspectRatio = DeviceUtils
                                    .getImageAspectRatioKey(mContext, posterArtUri);
                        }
                    }

                    Intent appLinkIntent = createRecordingIntent(key);

                    String posterArtString = posterArtUri != null ? posterArtUri.toString() : null;
                    Uri posterUri = !TextUtils.isEmpty(posterArtString) ? Uri.parse(posterArtString) : null;
                    String intentString = appLinkIntent != null
                            ? appLinkIntent.toUri(Intent.URI_INTENT_SCHEME) : null;
                    Uri intentUri = !TextUtils.isEmpty(intentString) ? Uri.parse(intentString) : null;

                    WatchNextProgram previewProgram =
                            new WatchNextProgram(
                                    -1L,
                                    mContext.getPackageName(),
                                    3,
                                    0,
                                    null,
                                    null,
                                    channelItem.description,
                                    channelItem.country,
                                    channelItem.internalProviderFlag,
                                    channelItem.weight,
                                    channelItem.startTime,
                                    posterUri,
                                    aspectRatio,
                                    channelItem.title,
                                    intentUri,
                                    channelItem.programId,
                                    null,
                                    null);

                    // This search covers every stored row, including watchNextType 3, so such a
                    // row with the same title is updated in place and then excluded from deletion.
                    WatchNextProgram findProgram = null;
                    for (int i = 0; i < previewPrograms.size(); i++) {
                        if (previewPrograms.get(i).internalProviderId.equals(channelItem.title)) {
                            findProgram = previewPrograms.get(i);
                            break;
                        }
                    }

                    if (findProgram == null) {
                        mContext.getContentResolver().insert(
                                TvContract.WatchNextPrograms.CONTENT_URI,
                                WatchNextProgram.toContentValues(previewProgram));
                    } else {
                        if (!previewProgram.equals(findProgram)) {
                            mContext.getContentResolver().update(
                                    TvContract.buildWatchNextProgramUri(
                                            findProgram.id.longValue()),
                                    WatchNextProgram.toContentValues(previewProgram),
                                    null,
                                    null);
                        }

                        previewPrograms.remove(findProgram);
                    }
                }

                // Only rows that no kept program matched are left here.
                for (WatchNextProgram previewProgram : previewPrograms) {
                    if (previewProgram.watchNextType.intValue() == 3) {
                        // Only remove these when they are no longer browsable.
                        if (previewProgram.availability == null ||
                                previewProgram.availability.intValue() != 0) {
                            continue;
                        }
                    }

                    // Delete these watch next programs from TvProvider.
                    Long previewId = previewProgram.id;
                    // Deleted through the repository's resolver one row at a time; a null id
                    // throws and the catch ends the method.
                    repository.contentResolver.delete(
                            TvContract.buildWatchNextProgramUri(previewId.longValue()),
                            null, null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while working with watch next", e);
        }
    }

    /**
     * Linear scan returning the first recorded row whose programId equals the source id and whose
     * title equals uid, or null. Objects.equals boxes the long, so a null programId never matches,
     * while a null uid matches a null title.
     */
    public static ChannelItem findRecording(long sourceId,
                                            String uid,
                                            ArrayList<ChannelItem> epg) {
        for (ChannelItem item : epg) {
            if (Objects.equals(item.programId, sourceId) &&
                    Objects.equals(item.title, uid)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Same linear scan over schedules, matching sourceId and scheduleId; returns null when nothing
     * matches.
     */
    public static RecordingSchedule findProgram(long sourceId,
                                                String uid,
                                                ArrayList<RecordingSchedule> schedules) {
        for (RecordingSchedule schedule : schedules) {
            if (Objects.equals(schedule.sourceId, sourceId) &&
                    Objects.equals(schedule.scheduleId, uid)) {
                return schedule;
            }
        }

        return null;
    }

    /**
     * Same linear scan over timers, matching sourceId and timerId; returns null when nothing
     * matches.
     */
    public static RecordingTimer findTimer(long sourceId,
                                           String timerId,
                                           ArrayList<RecordingTimer> timers) {
        for (RecordingTimer findTimer : timers) {
            if (Objects.equals(findTimer.sourceId, sourceId) &&
                    Objects.equals(findTimer.timerId, timerId)) {
                return findTimer;
            }
        }

        return null;
    }
}
