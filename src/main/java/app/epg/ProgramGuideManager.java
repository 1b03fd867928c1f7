/*
 * Drives the program guide: it keeps a working filter selection (source, filter category,
 * category, genre) on top of the one stored in preferences, and lazily loads and caches the
 * category list, the channel ids matching the filters, the largest catch-up window and per-channel
 * guide data. buildProgramSegments turns a channel's programs into a gap-free run of timeline
 * segments, each annotated with its matching recording timer and reminder. Setters change only
 * working values, set pendingChanges and drop the caches those values feed. While a change is
 * pending and its filter is shown, the getters return the working values; otherwise they recompute
 * defaults from preferences, and saveSelection persists the working values. Repository callbacks
 * for category entries, programs and timers patch these caches and are forwarded to every
 * registered GuideListener.
 */
package app.epg;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.catalog.provider.ChannelEntry;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.Reminder;
import app.catalog.provider.TvRepository;
import app.db.CategoryContract;
import app.db.ChannelContract;
import app.epg.db.ChannelDao;
import app.epg.db.ChannelLoader;
import app.epg.ui.ProgramEntry;
import app.epg2.EpgSource;
import app.iptv.model.Tag;
import app.iptv.model.TagRegistry;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.settings2.DeviceUtils;
import app.tvrating.TvRatingManager;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.quanotec.sparkle.R;

public final class ProgramGuideManager
implements TvRepository.ChannelListener, TvRepository.ProgramListener, TvRepository.TimerListener {
    public static final int INITIAL_VALUE = 0;
    /**
     * Margin before windowStart: buildProgramSegments drops programs that both start and end more
     * than three hours before it.
     */
    public static final long SEGMENT_WINDOW_MS = TimeUnit.HOURS.toMillis(3L);
    /**
     * Category entries keyed by id in load order; null until getSources loads them, and reset when
     * the source or filter category changes so the next read reloads them.
     */
    public LinkedHashMap sources;
    public ArrayList sourceRows;
    public Long lastChannelId;
    /**
     * Genre stored by the last saveSelection; getGenreFilter returns it when no change is pending.
     */
    public String genre;
    /**
     * Channel ids matching the current filters, loaded lazily by getRecordingIds and reordered in
     * place by moveChannel; clearCaches sets it back to null.
     */
    public ArrayList recordingIds;
    /**
     * Largest catch-up window among the filtered channels, cached by getCatchupDays; null means
     * not yet computed.
     */
    public Integer catchupDays;
    public Long pendingChannelId;
    /**
     * Guards recordingIds, catchupDays and channelCache in clearCaches, moveChannel,
     * getChannelCache and findNearbyChannels.
     */
    public final Object lock = new Object();
    /**
     * Genre names loaded for the guide's genre list, and when they must be loaded again.
     */
    public ArrayList<String> genres;
    public Long genresExpiry;
    /**
     * Memo from tag id to the category entry id that getDefaultProviderId found for it; only
     * successful lookups are stored.
     */
    public final HashMap sourceIdByKey = new HashMap<>();
    /**
     * Per-channel CacheEntry by channel id, created on demand by getChannelCache and emptied by
     * clearCaches.
     */
    public final HashMap channelCache = new HashMap<>();
    public final HashMap pendingUpdates = new HashMap<>();
    /**
     * Recording timers by timer id, kept current by the timer callbacks; every access synchronizes
     * on the map itself.
     */
    public final HashMap reminders = new HashMap<>();
    /**
     * Reminders by program id, seeded from stored reminders in the constructor and read by
     * buildProgramSegments.
     */
    public final HashMap channels = new HashMap<>();
    public final ArrayList listeners = new ArrayList<>();
    /**
     * Bound to the looper of the constructing thread; registerObservers posts a delayed channel-id
     * load on it.
     */
    public final Handler handler;
    public final FragmentActivity activity;
    public final TvSettings settings;
    public final ChannelLoader repository;
    public final ContentResolver resolver;
    /**
     * Working source id; with providerId, channelId and pendingGenreValue it forms the selection
     * that saveSelection persists.
     */
    public Integer sourceId;
    /**
     * Working filter category id, compared against the stored EPG filter category.
     */
    public Long providerId;
    /**
     * Working category id, compared against the stored EPG category.
     */
    public Long channelId;
    public String pendingGenreValue;
    /**
     * True while the working selection may differ from the stored one; while set, the getters
     * return working values instead of recomputing defaults.
     */
    public boolean pendingChanges;

    public ProgramGuideManager(FragmentActivity activity) {
        new ArrayList<>();
        handler = new Handler();
        this.activity = activity;
        settings = new TvSettings(activity);
        repository = new ChannelLoader(activity);
        resolver = activity.getContentResolver();
        // Working values start from the computed defaults, which read preferences and can query
        // the repository.
        sourceId = this.findSelectedSourceId();
        providerId = this.getDefaultProviderId();
        channelId = this.getDefaultSourceId();
        pendingGenreValue = null;
        Integer currentSourceId = sourceId;
        int savedSourceId = settings.preferences.getInt("epg_selected_source_id", -1);
        // A change is pending from the start when a computed default differs from its stored
        // value; e.g. with no stored source id (-1) and no best tag, findSelectedSourceId returns
        // the first configured source, which is not equal to null, so pendingChanges is true.
        pendingChanges = !Objects.equals(currentSourceId, savedSourceId != -1 ? Integer.valueOf(savedSourceId) : null)
                || !Objects.equals(providerId, settings.getEpgSelectedFilterCategoryId())
                || !Objects.equals(channelId, settings.getEpgSelectedCategoryId());
        // Indexes the stored reminders by program id so segment building can look them up
        // directly.
        for (Reminder reminder : (ArrayList<Reminder>) settings.getReminders()) {
            channels.put(reminder.getProgramId(), reminder);
        }
    }

    /**
     * Reads the last path segment as a long id; a null uri or a missing or non-numeric segment
     * gives null, and a path ending in 42 gives 42.
     */
    public static Long parseIdFromUri(Uri uri) {
        if (uri != null) {
            try {
                return Long.parseLong(uri.getLastPathSegment());
            }
            catch (NumberFormatException numberFormatException) {
                return null;
            }
        }
        return null;
    }

    /**
     * Walks up to ten positions from {@code start} in direction {@code step} (wrapping around) and,
     * when fewer than five of them are already loaded, collects the unloaded ids with their positions.
     */
    public static void fillIndexCandidates(List list, Map map, HashMap hashMap, int start, int step) {
        // Both walks are capped at ten positions and at the list size, so with fewer than ten ids
        // each position is visited once; an empty list makes both limits zero and nothing is
        // collected.
        int limit = Math.min(10, list.size());
        int minLoaded = Math.min(5, list.size());
        int index = start;
        int loaded = 0;
        // First walk counts consecutive positions from start whose channel is already loaded,
        // stopping at the first one that is not.
        while (loaded < limit) {
            // Wrapping handles only an index one past either end, so start must lie in the list or
            // next to it and step must be 1 or -1.
            if (index >= list.size()) {
                index = 0;
            } else if (index < 0) {
                index = list.size() - 1;
            }
            if (!map.containsKey(list.get(index)) || ((CacheEntry) map.get(list.get(index))).channel == null) {
                break;
            }
            loaded++;
            index += step;
        }
        // Only when fewer than five (or the list size) are loaded does the second walk collect;
        // e.g. size 20, start 5, step 1, with positions 5 and 6 loaded and 7 not, gives loaded 2,
        // so every unloaded id among positions 5 to 14 is added with its position.
        if (loaded < minLoaded) {
            int count = 0;
            while (count < limit) {
                if (start >= list.size()) {
                    start = 0;
                } else if (start < 0) {
                    start = list.size() - 1;
                }
                // Ids already collected, for instance by the walk in the other direction, keep
                // their first recorded position.
                if ((!map.containsKey(list.get(start)) || ((CacheEntry) map.get(list.get(start))).channel == null)
                        && !hashMap.containsKey(list.get(start))) {
                    hashMap.put((Long) list.get(start), start);
                }
                count++;
                start += step;
            }
        }
    }

    /**
     * Returns null whenever the genre filter is hidden, regardless of any pending or stored genre;
     * otherwise the pending genre while a change is pending, else the stored one.
     */
    public final String getGenreFilter() {
        if (!settings.preferences.getBoolean("show_genres_filter", false)) {
            return null;
        }
        if (pendingChanges) {
            return pendingGenreValue;
        }
        return genre;
    }

    public final Integer getCatchupDays() {
        if (catchupDays == null) {
            Integer selectedSourceId = this.getSourceId();
            Long selectedChannelId = this.getSelectedChannelId();
            String genreFilter = this.getGenreFilter();
            Long selectedProviderId = this.getSelectedProviderId();
            // Built from the same four filter values that getRecordingIds uses.
            Uri uri = UriHelper.buildChannelsUri(selectedSourceId, selectedChannelId, genreFilter, true, selectedProviderId, null);
            ContentResolver contentResolver = repository.contentResolver;
            Integer maxCatchupDays = 0;
            Cursor cursor = null;
            try {
                // ifnull turns an empty channel set into 0, and a null cursor also leaves 0; the
                // loop keeps the last row read.
                cursor = contentResolver.query(uri, new String[]{"ifnull(max(channel.catchup_days), 0)"}, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    maxCatchupDays = cursor.getInt(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            catchupDays = maxCatchupDays;
        }
        return catchupDays;
    }

    /**
     * The working source is used only while the sources filter is shown and a change is pending;
     * otherwise the stored or default source is recomputed on every call.
     */
    public final Integer getSourceId() {
        if (settings.isShowSourcesFilter() && pendingChanges) {
            return sourceId;
        }
        return this.findSelectedSourceId();
    }

    /**
     * Drops the filter-dependent caches but keeps the loaded categories in sources, then tells
     * every listener to rebuild.
     */
    public final void refreshListeners() {
        this.clearCaches();
        sourceRows = null;
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
            guideListener.onGuideInvalidated(this);
        }
    }

    /**
     * Resets the lazily loaded channel ids and catch-up days and empties every per-channel cache;
     * the category list stays, see clearAllCaches.
     */
    public final void clearCaches() {
        synchronized (lock) {
            recordingIds = null;
            catchupDays = null;
            channelCache.clear();
        }
    }

    /**
     * Also drops the category list, needed when the source or filter category changes because
     * getSources builds its query from them.
     */
    public final void clearAllCaches() {
        this.clearCaches();
        sources = null;
        sourceRows = null;
    }

    /**
     * Forwards to onChannelUpdated on every listener; removeChannel passes null here.
     */
    public final void notifyChannelSelected(Channel channel) {
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
            guideListener.onChannelUpdated(this, channel);
        }
    }

    public final void notifyRefreshed() {
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
            guideListener.onDataRefreshed();
        }
    }

    /**
     * Produces segments covering startTime to endTime for one channel: gaps become placeholder
     * entries and each program becomes an entry with its matching timer, reminder and rating-block
     * flag. Programs are expected in start order, and durationMillis is used as an absolute end
     * time. Trace without windowStart: startTime 1000, endTime 4000 and programs 1500 to 2000 and
     * 2000 to 3000 give a gap 1000 to 1500, both programs, and a trailing gap 3000 to 4000.
     */
    public final ArrayList buildProgramSegments(Context context, Long entryId, Long entryChannelId, List programs, Long windowStart, long startTime, long endTime, boolean locked) {
        ArrayList segments = new ArrayList<>();
        if (programs != null) {
            Iterator iterator = programs.iterator();
            long position = startTime;
            while (iterator.hasNext()) {
                ContentItem program = (ContentItem) iterator.next();
                if (windowStart != null) {
                    long programStart = program.sortKey;
                    long windowStartValue = windowStart;
                    long window = SEGMENT_WINDOW_MS;
                    // Skip programs lying entirely before the visible window
                    if (programStart < windowStartValue - window && program.durationMillis <= windowStart - window) {
                        continue;
                    }
                }
                // A program starting before startTime is clipped to it.
                long segmentStart = Math.max(program.sortKey.longValue(), startTime);
                Long programEnd = program.durationMillis;
                long programEndValue = programEnd;
                // The gap before this program becomes a placeholder entry.
                if (segmentStart > position) {
                    segments.add(new ProgramEntry(entryId, entryChannelId, null, null, null, Long.valueOf(position), Long.valueOf(segmentStart), false));
                    position = segmentStart;
                }
                // A program ending at or before the current position, already covered by earlier
                // ones, adds nothing; one that overlaps the previous program starts at the
                // position instead of its own start.
                if (programEndValue > position) {
                    segments.add(new ProgramEntry(entryId, entryChannelId, program, this.findMatchingReminder(program), (Reminder) channels.get(program.rowId), Long.valueOf(position), programEnd,
                            TvRatingManager.getInstance().isRatingBlocked(context, program.trailerUri)));
                    position = programEndValue;
                }
            }
        }
        if (!segments.isEmpty()) {
            if (windowStart != null) {
                Long firstStart = ((ProgramEntry) segments.get(0)).startTime;
                // Steps back one hour at a time from the first start while above windowStart,
                // inserting each placeholder at the front, each ending at the first start; e.g.
                // windowStart 0 and first start 3h add 2h to 3h, then 1h to 3h.
                for (long hour = Math.max(firstStart.longValue() - TimeUnit.HOURS.toMillis(1L), windowStart.longValue()); hour > windowStart; hour -= TimeUnit.HOURS.toMillis(1L)) {
                    segments.add(0, new ProgramEntry(entryId, entryChannelId, null, null, null, Long.valueOf(hour), firstStart, false));
                }
            }
            ProgramEntry last = (ProgramEntry) segments.get(segments.size() - 1);
            // Pads the tail so the last segment reaches endTime.
            if (last.endTime < endTime) {
                segments.add(new ProgramEntry(entryId, entryChannelId, null, null, null, last.endTime, Long.valueOf(endTime), false));
            }
            return segments;
        }
        // No segment was produced: one placeholder spans the whole range, and only this path
        // passes the locked flag through.
        segments.add(new ProgramEntry(entryId, entryChannelId, null, null, null, Long.valueOf(startTime), Long.valueOf(endTime), locked));
        return segments;
    }

    public final void removeListener(GuideListener guideListener) {
        if (listeners.contains(guideListener)) {
            listeners.remove(guideListener);
        }
    }

    /**
     * Does nothing unless a change is pending; otherwise restores each working value that differs
     * from its stored default and drops the caches that value feeds: source and filter category
     * clear everything, category keeps the category list, genre only the channel caches.
     */
    public final void applyPendingChanges() {
        if (!pendingChanges) {
            return;
        }
        if (!Objects.equals(sourceId, this.findSelectedSourceId())) {
            sourceId = this.findSelectedSourceId();
            this.clearAllCaches();
        }
        if (!Objects.equals(providerId, this.getDefaultProviderId())) {
            providerId = this.getDefaultProviderId();
            this.clearAllCaches();
        }
        if (!Objects.equals(channelId, this.getDefaultSourceId())) {
            channelId = this.getDefaultSourceId();
            this.clearCaches();
            sourceRows = null;
        }
        if (!Objects.equals(pendingGenreValue, genre)) {
            pendingGenreValue = null;
            this.clearCaches();
        }
        pendingChanges = false;
    }

    /**
     * Compared against the effective category, so setting the current value is a no-op; a change
     * keeps the category list but invalidates the channel caches.
     */
    public final void setSelectedChannel(Long l) {
        if (!Objects.equals(l, this.getSelectedChannelId())) {
            channelId = l;
            pendingChanges = true;
            this.clearCaches();
            sourceRows = null;
        }
    }

    /**
     * Persists the working selection when a change is pending, always stores the given channel id
     * as the last selected channel (removing the key for null), then clears the pending state.
     */
    public final void saveSelection(Long l) {
        Integer currentSourceId = sourceId;
        // Fall back to the defaults when a stored selection no longer exists
        if (currentSourceId != null && !settings.getSourceIds(true).contains(sourceId)
                || providerId != null && this.getSource(providerId) == null
                || channelId != null && this.getSource(channelId) == null) {
            this.sourceId = this.findSelectedSourceId();
            this.providerId = this.getDefaultProviderId();
            this.channelId = this.getDefaultSourceId();
            this.pendingGenreValue = null;
            this.pendingChanges = true;
        }
        if (pendingChanges) {
            Integer selectedSourceId = sourceId;
            SharedPreferences.Editor editor = settings.preferences.edit();
            // Removing the key makes findSelectedSourceId read it back as -1, i.e. unset.
            if (selectedSourceId != null) {
                editor.putInt("epg_selected_source_id", selectedSourceId.intValue());
            } else {
                editor.remove("epg_selected_source_id");
            }
            editor.apply();
            settings.setEpgSelectedFilterCategoryId(providerId);
            settings.setEpgSelectedCategoryId(channelId);
            // The pending genre becomes the stored genre only in memory; it is not written to
            // preferences.
            genre = pendingGenreValue;
        }
        SharedPreferences.Editor editor = settings.preferences.edit();
        if (l != null) {
            editor.putLong("epg_selected_channel_id", l.longValue());
        } else {
            editor.remove("epg_selected_channel_id");
        }
        editor.apply();
        pendingChanges = false;
    }

    /**
     * A new filter category also changes the category query, so the category list is dropped as
     * well.
     */
    public final void setSelectedProviderId(Long id) {
        if (!Objects.equals(id, this.getSelectedProviderId())) {
            providerId = id;
            pendingChanges = true;
            this.clearAllCaches();
        }
    }

    /**
     * Compared against the effective genre, which is null while the genre filter is hidden, so
     * setting null then is a no-op.
     */
    public final void setGenreFilter(String genre) {
        if (!Objects.equals(genre, this.getGenreFilter())) {
            pendingGenreValue = genre;
            pendingChanges = true;
            this.clearCaches();
        }
    }

    /**
     * A new source changes both the category and channel queries, so all caches are dropped.
     */
    public final void setSelectedSourceId(Integer n) {
        if (!Objects.equals(n, this.getSourceId())) {
            sourceId = n;
            pendingChanges = true;
            this.clearAllCaches();
        }
    }

    /**
     * Registers this manager and the given fragment for channel callbacks and, 100 ms later on the
     * handler, preloads the filtered channel ids.
     */
    public final void registerObservers(TvRepository.ChannelListener itemListFragment) {
        repository.channelListeners.add(this);
        repository.channelListeners.add(itemListFragment);
        Runnable runnable = () -> this.getRecordingIds();
        handler.postDelayed(runnable, 100L);
    }

    /**
     * Mirrors registerObservers; removeCallbacksAndMessages(null) also cancels the pending preload
     * if it has not run yet.
     */
    public final void unregisterObservers(TvRepository.ChannelListener itemListFragment) {
        repository.channelListeners.remove(this);
        repository.channelListeners.remove(itemListFragment);
        handler.removeCallbacksAndMessages(null);
        repository.contentResolver.unregisterContentObserver(repository.channelObserver);
    }

    /**
     * Updates the categories of one channel through ContentHelper with the given entry and flag
     * and returns whether any channel was updated; when the flag is false and an updated channel
     * is among the filtered channel ids, the category list is reloaded and listeners get
     * onChannelUpdated with null.
     */
    public final boolean removeChannel(Channel channel, ChannelEntry channelEntry, boolean bl) {
        List list = Arrays.asList(new Channel[]{channel});
        ArrayList updated = ContentHelper.updateChannelCategories(activity, list, channelEntry, bl);
        for (Channel updatedChannel : (ArrayList<Channel>) updated) {
            // With the flag set every iteration is skipped, so only the returned count matters.
            if (bl) {
                continue;
            }
            List<Long> ids = this.getRecordingIds();
            Long id = updatedChannel.id;
            if (ids.contains(id)) {
                this.clearAllCaches();
                this.getSources();
                this.notifyChannelSelected(null);
                // Reloading happens once, at the first affected channel.
                break;
            }
        }
        return updated.size() > 0;
    }

    /**
     * Finds the cached segment on the reminder's channel whose program row id equals the
     * reminder's program id and replaces it with a copy carrying the reminder, or none when
     * removing; channels without cached segments are skipped and nobody is notified.
     */
    public final void updateReminder(Reminder reminder, boolean bl) {
        Long reminderChannelId = reminder.getChannelId();
        HashMap cache = channelCache;
        ProgramEntry match = null;
        if (reminderChannelId != null && cache.containsKey(reminder.getChannelId()) && ((CacheEntry) cache.get(reminder.getChannelId())).segments != null) {
            for (ProgramEntry entry : ((CacheEntry) cache.get(reminder.getChannelId())).segments) {
                ContentItem contentItem = entry.program;
                if (contentItem != null && contentItem.rowId.equals(reminder.getProgramId())) {
                    match = entry;
                    break;
                }
            }
        }
        if (match != null) {
            // Copies every other field so only the reminder changes; the list slot is replaced in
            // place by index.
            ProgramEntry program = new ProgramEntry(match.id, match.channelId, match.program, match.recording, bl ? null : reminder, match.startTime, match.endTime, match.placeholder);
            int n = ((CacheEntry) cache.get(reminder.getChannelId())).segments.indexOf(match);
            ((CacheEntry) cache.get(reminder.getChannelId())).segments.set(n, program);
            for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
                guideListener.onSegmentUpdated(program);
            }
        }
    }

    /**
     * Finds the cached segment a timer belongs to and swaps in a copy with the timer set or
     * cleared, notifying onSegmentUpdated; each segment is tried against three rules and the first
     * hit wins.
     */
    public final void updateRecording(RecordingTimer timer, boolean bl) {
        Long timerChannelId = timer.channelId;
        Long timerSourceId = timer.sourceId;
        Long timerStart = timer.startTime;
        String timerProgramId = timer.programId;
        HashMap cache = channelCache;
        ProgramEntry match = null;
        if (timerChannelId != null && cache.containsKey(timerChannelId) && ((CacheEntry) cache.get(timerChannelId)).segments != null) {
            for (ProgramEntry entry : ((CacheEntry) cache.get(timerChannelId)).segments) {
                ContentItem contentItem = entry.program;
                if (contentItem != null) {
                    Long categoryId = contentItem.categoryId;
                    // Timer with a program id: source (the program's category id) and content id
                    // must both match.
                    if (timerProgramId != null && Objects.equals(categoryId, timerSourceId) && Objects.equals(contentItem.contentId, timerProgramId)) {
                        match = entry;
                        break;
                    }
                    // Timer without program id: same source and channel, with start and end each
                    // within EpgSource.MATCH_TOLERANCE_MS; e.g. a timer at 20:00 for 60 minutes
                    // matches a program 20:00 to 21:00, but not one running to 21:30 when 30
                    // minutes exceeds the tolerance.
                    if (timerProgramId == null && timerSourceId.equals(categoryId) && timerChannelId.equals(contentItem.channelId)) {
                        long startDiff = Math.abs(contentItem.sortKey.longValue() - timerStart.longValue());
                        long tolerance = EpgSource.MATCH_TOLERANCE_MS;
                        if (startDiff <= tolerance) {
                            long programEnd = contentItem.durationMillis;
                            long start = timerStart;
                            if (Math.abs(programEnd - (timer.duration.longValue() + start)) <= tolerance) {
                                match = entry;
                                break;
                            }
                        }
                    }
                } else if (timerProgramId == null && timerChannelId.equals(entry.id) && entry.startTime <= timerStart && entry.endTime > timerStart) {
                    match = entry;
                    break;
                }
            }
        }
        if (match != null) {
            ProgramEntry updated = new ProgramEntry(match.id, match.channelId, match.program, bl ? null : timer, match.schedule, match.startTime, match.endTime, match.placeholder);
            int n = ((CacheEntry) cache.get(timerChannelId)).segments.indexOf(match);
            ((CacheEntry) cache.get(timerChannelId)).segments.set(n, updated);
            for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
                guideListener.onSegmentUpdated(updated);
            }
        }
    }

    /**
     * Moves a channel one place in the cached id list: n of 0 moves it up, any other value down,
     * wrapping at both ends. E.g. in a, b, c, moving a up gives b, c, a and moving c down gives c,
     * a, b. recordingIds must be loaded first; an unknown channel changes nothing and notifies no
     * one.
     */
    public final void moveChannel(int n, Channel channel) {
        int index;
        int newIndex;
        synchronized (lock) {
            index = recordingIds.indexOf(channel.id);
            newIndex = 0;
            if (index >= 0) {
                recordingIds.remove(index);
                if (n == 0) {
                    newIndex = index - 1;
                    if (newIndex < 0) {
                        // After removal, size is the last slot, so the top item wraps to the
                        // bottom.
                        newIndex = recordingIds.size();
                    }
                } else {
                    int next = index + 1;
                    // For the last item next exceeds the shortened size, newIndex stays 0 and the
                    // item wraps to the top.
                    if (next <= recordingIds.size()) {
                        newIndex = next;
                    }
                }
                recordingIds.add(newIndex, channel.id);
            }
        }
        // Listeners are called outside the lock with the old and new positions.
        if (index >= 0) {
            for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
                guideListener.onChannelPositionChanged(channel, index, newIndex);
            }
        }
    }

    @Override
    public final void onChannelsAdded(ChannelEntry... entries) {
        // Entries go into the category list only if it is loaded; an unloaded list picks them up
        // on its next load.
        for (ChannelEntry channelEntry : entries) {
            Map map = this.sources;
            if (map != null) {
                map.put(channelEntry.id, channelEntry);
            }
        }
        this.refreshListeners();
    }

    public final void addListener(GuideListener guideListener) {
        if (!listeners.contains(guideListener)) {
            listeners.add(guideListener);
        }
    }

    @Override
    public final void onTimersAdded(RecordingTimer... timers) {
        // Map update and segment patching happen under the timer map's monitor; listeners are
        // notified afterwards outside it.
        synchronized (reminders) {
            for (RecordingTimer recordingTimer : timers) {
                reminders.put(recordingTimer.id, recordingTimer);
                this.updateRecording(recordingTimer, false);
            }
        }
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
            guideListener.onRecordingsAdded(timers);
        }
    }

    @Override
    public final void onTimersUpdated(RecordingTimer... timers) {
        synchronized (reminders) {
            for (RecordingTimer recordingTimer : timers) {
                reminders.put(recordingTimer.id, recordingTimer);
                this.updateRecording(recordingTimer, false);
            }
        }
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
            guideListener.onRecordingsChanged(timers);
        }
    }

    @Override
    public final void onTimersRemoved(RecordingTimer... timers) {
        // Passing true makes matching segments lose their timer.
        synchronized (reminders) {
            for (RecordingTimer recordingTimer : timers) {
                reminders.remove(recordingTimer.id);
                this.updateRecording(recordingTimer, true);
            }
        }
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
            guideListener.onRecordingsRemoved(timers);
        }
    }

    /**
     * Clears the watch data of every recent channel in one batch of provider updates, applied in
     * chunks of 1000. A success or error message appears only when there was something to update,
     * but listeners get onDataRefreshed in every case.
     */
    public final void clearRecentChannels(FragmentActivity y2) {
        TvRepository loader = new ChannelLoader(y2);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Integer.MAX_VALUE requests every recent channel. Each one gets its watchedTime and
        // watchedCategory cleared.
        for (Channel channel : loader.queryChannelInfo(ChannelContract.buildRecentIdUri(Integer.MAX_VALUE), null)) {
            Channel.Builder builder = new ChannelDao.ChannelRecordBuilder().from(channel).watchedTime(null);
            builder.watchedCategory = null;
            Channel updated = builder.build();
            long id = updated.id;
            operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, id))
                    .withValues(ChannelDao.toContentValuesWithWatch(updated)).build());
        }
        if (!operations.isEmpty()) {
            try {
                // Any failure of the batch is caught and shown as an error message, so it never
                // reaches the caller.
                ContentHelper.applyBatchOperations("se.quanotec.sparkle.base", operations,
                        new ContentHelper.BatchSize(1000), y2.getContentResolver(), null);
                DeviceUtils.showMessage(y2, y2.getString(R.string.notification_recent_channels_cleared), null);
            }
            catch (Exception exception) {
                DeviceUtils.showMessage(y2, y2.getString(R.string.notification_error), null);
            }
        }
        this.notifyRefreshed();
    }

    /**
     * Removes the reminder from stored settings when found by id, from the in-memory map and from
     * any cached segment, then broadcasts a cancel intent carrying its id; the steps after the
     * settings update run even when the stored reminder was not found.
     */
    public final void cancelReminder(Reminder reminder) {
        Integer index = settings.indexOfReminder(reminder.getReminderId());
        if (index != null) {
            ArrayList list = settings.getReminders();
            // intValue() selects remove(int), removing by position rather than by object.
            list.remove(index.intValue());
            settings.setReminders(list);
        }
        channels.remove(reminder.getProgramId());
        this.updateReminder(reminder, true);
        Intent intent = new Intent(activity, TaskReceiver.class);
        intent.putExtra("sync_reminder_id", reminder.getReminderId());
        intent.setAction("se.elvinix.intent.TASK_CANCEL_REMINDER");
        activity.sendBroadcast(intent);
    }

    /**
     * Returns the first active timer matching the program by id, by time within the tolerance,
     * or, for programs without id, by overlapping the timer's start or end.
     */
    public final RecordingTimer findMatchingReminder(ContentItem contentItem) {
        ArrayList timers;
        synchronized (reminders) {
            // Copies the values under the monitor so the scan runs on a snapshot without holding
            // it.
            timers = new ArrayList<>(reminders.values());
        }
        for (RecordingTimer timer : (ArrayList<RecordingTimer>) timers) {
            // Only timers whose isActive is 1 can match.
            if (timer.isActive.intValue() == 1) {
                if (contentItem.contentId != null) {
                    if (timer.programId == null || !timer.sourceId.equals(contentItem.categoryId) || !timer.channelId.equals(contentItem.channelId) || !timer.programId.equals(contentItem.contentId)) {
                        // A timer without program id against a program that has one falls back to
                        // the time match; e.g. timer start 20:00 for 60 minutes against a program
                        // 20:00 to 21:00 gives start and end differences of 0, so it matches.
                        if (timer.programId != null || !timer.sourceId.equals(contentItem.categoryId) || !timer.channelId.equals(contentItem.channelId)) {
                            continue;
                        }
                        long startDiff = Math.abs(timer.startTime.longValue() - contentItem.sortKey.longValue());
                        long tolerance = EpgSource.MATCH_TOLERANCE_MS;
                        if (startDiff > tolerance) {
                            continue;
                        }
                        long timerStart = timer.startTime;
                        if (Math.abs(timer.duration.longValue() + timerStart - contentItem.durationMillis.longValue()) > tolerance) {
                            continue;
                        }
                    }
                } else {
                    if (timer.programId != null || !timer.channelId.equals(contentItem.channelId)) {
                        continue;
                    }
                    // If the program contains the timer start it matches directly; otherwise the
                    // timer end must lie inside it. E.g. program 20:00 to 21:00, timer 19:30 for
                    // 45 minutes: the start is before the program but the end 20:15 is inside, so
                    // it matches.
                    if (contentItem.sortKey > timer.startTime || contentItem.durationMillis < timer.startTime) {
                        long programStart = contentItem.sortKey;
                        long timerStart = timer.startTime;
                        if (programStart > timer.duration + timerStart) {
                            continue;
                        }
                        long programEnd = contentItem.durationMillis;
                        long timerStartAgain = timer.startTime;
                        if (programEnd < timer.duration + timerStartAgain) {
                            continue;
                        }
                    }
                }
                return timer;
            }
        }
        return null;
    }

    public final ArrayList getSources() {
        // Loads categories once for the current source and filter category; the returned list is a
        // new copy each time, so callers can change it without touching the cache.
        if (sources == null) {
            sources = new LinkedHashMap<>();
            Uri uri = UriHelper.buildCategoriesUri(this.getSourceId(), true, true, this.getSelectedProviderId());
            for (ChannelEntry channelEntry : repository.loadChannels(true, uri)) {
                sources.put(channelEntry.id, channelEntry);
            }
        }
        return new ArrayList<>(sources.values());
    }

    /**
     * Uses the loaded category list when it has the id, else queries that single category;
     * saveSelection treats a null result as a missing category.
     */
    public final ChannelEntry getSource(long l) {
        Map map = sources;
        if (map != null && map.containsKey(l)) {
            return (ChannelEntry) sources.get(l);
        }
        return repository.getChannel(ContentUris.withAppendedId(CategoryContract.CONTENT_URI, l));
    }

    /**
     * Effective category id: the working value only while the categories filter is shown and a
     * change is pending.
     */
    public final Long getSelectedChannelId() {
        if (settings.isShowCategoriesFilter() && pendingChanges) {
            return channelId;
        }
        return this.getDefaultSourceId();
    }

    public final Channel getChannel(long l) {
        return repository.getChannelInfo(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, l));
    }

    @Override
    public final void onChannelsUpdated(ChannelEntry... entries) {
        // Read before the loop because setSelectedChannel below changes what it would return.
        Long selectedChannelId = this.getSelectedChannelId();
        for (ChannelEntry channelEntry : entries) {
            if (sources != null) {
                // Only an explicit FALSE counts as hidden; a null browsable flag keeps the entry.
                if (!Boolean.FALSE.equals(channelEntry.browsable)) {
                    sources.put(channelEntry.id, channelEntry);
                } else {
                    sources.remove(channelEntry.id);
                }
            }
            // Hidden entries are also cleared from the stored filter and category selections and
            // from the working selection.
            if (Boolean.FALSE.equals(channelEntry.browsable)) {
                Long entryId = channelEntry.id;
                if (Objects.equals(entryId, settings.getEpgSelectedFilterCategoryId())) {
                    settings.setEpgSelectedFilterCategoryId(null);
                }
                if (Objects.equals(entryId, settings.getEpgSelectedCategoryId())) {
                    settings.setEpgSelectedCategoryId(null);
                }
                if (Objects.equals(entryId, selectedChannelId)) {
                    this.setSelectedChannel(null);
                }
            }
        }
        this.refreshListeners();
    }

    /**
     * Get-or-create under lock so concurrent callers share one entry per channel id.
     */
    public final CacheEntry getChannelCache(long l) {
        CacheEntry cacheEntry;
        synchronized (lock) {
            cacheEntry = (CacheEntry) channelCache.get(l);
            if (cacheEntry == null) {
                cacheEntry = new CacheEntry();
                channelCache.put(l, cacheEntry);
            }
        }
        return cacheEntry;
    }

    /**
     * Loads the filtered channel ids once and serves them until clearCaches resets the list.
     */
    public final List<Long> getRecordingIds() {
        if (recordingIds == null) {
            Integer n = this.getSourceId();
            Long l = this.getSelectedChannelId();
            String string2 = this.getGenreFilter();
            Long l2 = this.getSelectedProviderId();
            recordingIds = repository.queryChannelIds(n, l, string2, l2);
        }
        return recordingIds;
    }

    @Override
    public final void onProgramsUpdated(ChannelItem... items) {
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
            guideListener.onProgramsUpdated(items);
        }
    }

    /**
     * Fetches all requested channels in one query, passing the ids comma-joined as the channels
     * parameter; ids the provider does not return are absent from the result.
     */
    public final LongSparseArray getChannelsById(ArrayList arrayList) {
        LongSparseArray array = new LongSparseArray<>();
        Context context = repository.context;
        for (Channel channel : ChannelDao.queryChannels(context,
                ChannelContract.CONTENT_URI.buildUpon().appendQueryParameter("channels", TextUtils.join(",", arrayList)).build(), repository.contentResolver, null)) {
            array.put(channel.id, channel);
        }
        return array;
    }

    /**
     * Collects unloaded channel ids around position n in both directions, up to ten each way,
     * mapped to their list positions; runs under lock so it does not interleave with
     * getChannelCache or clearCaches.
     */
    public final HashMap findNearbyChannels(List list, HashMap hashMap, int n) {
        synchronized (lock) {
            HashMap hashMap2 = new HashMap<>();
            ProgramGuideManager.fillIndexCandidates(list, hashMap, hashMap2, n, 1);
            ProgramGuideManager.fillIndexCandidates(list, hashMap, hashMap2, n, -1);
            return hashMap2;
        }
    }

    /**
     * Terms appear in this order: program enclosure, channel content rating, then ratings of matching
     * categories.
     */
    public final ArrayList buildSearchTerms(Channel channel, ContentItem contentItem) {
        ArrayList arrayList = new ArrayList<>();
        if (contentItem != null) {
            String enclosure = contentItem.trailerUri;
            if (enclosure != null) {
                arrayList.add(enclosure);
            }
        }
        if (channel != null) {
            String rating = channel.contentRating;
            if (rating != null) {
                arrayList.add(rating);
            }
        }
        if (channel != null) {
            String[] categoryKeys = channel.categories;
            if (categoryKeys != null) {
                // Loads the category list if needed; a category contributes only while the channel
                // lists categories at all.
                for (ChannelEntry channelEntry : (ArrayList<ChannelEntry>) this.getSources()) {
                    Long l = channelEntry.sourceId;
                    String string2 = channelEntry.categoryId;
                    // A category contributes when it is not tied to another source and is either
                    // the fixed category id or listed in the channel's categories; e.g. a channel
                    // from source 1 listing x takes ratings of entries with categoryId x and
                    // sourceId 1 or null.
                    if (l != null && !Objects.equals(channel.sourceId, l)
                            || !"8745f8b9-1532-4feb-9119-3f68393500a4".equals(string2) && !Arrays.asList(categoryKeys).contains(string2)) {
                        continue;
                    }
                    String tag = channelEntry.contentRating;
                    if (tag != null) {
                        arrayList.add(tag);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Null when the categories filter is hidden. A stored category, or just the existence of a
     * default channel, makes the stored value the answer as is, so it can be null.
     */
    public final Long getDefaultSourceId() {
        if (settings.isShowCategoriesFilter()) {
            if (settings.getEpgSelectedCategoryId() != null || this.getDefaultChannelId() != null) {
                return settings.getEpgSelectedCategoryId();
            }
            ArrayList arrayList = this.getSources();
            if (providerId != null) {
                Iterator iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    ChannelEntry channelEntry = (ChannelEntry) iterator.next();
                    Long l = channelEntry.sourceId;
                    Long l2 = channelEntry.id;
                    if (l != null || Objects.equals(l2, providerId)) {
                        return l2;
                    }
                }
            } else if (!arrayList.isEmpty() && !Objects.equals(((ChannelEntry) arrayList.get(0)).categoryId, "8745f8b9-1532-4feb-9119-3f68393500a4")) {
                return ((ChannelEntry) arrayList.get(0)).id;
            }
        }
        return null;
    }

    /**
     * Precedence: stored selected channel, then the startup channel if its uri parses and the
     * channel still exists, then the single most recent channel, else null.
     */
    public final Long getDefaultChannelId() {
        if (settings.getEpgSelectedChannelId() != null) {
            return settings.getEpgSelectedChannelId();
        }
        if (settings.getStartupChannelUri() != null) {
            Long startupId = ProgramGuideManager.parseIdFromUri(settings.getStartupChannelUri());
            if ((startupId != null ? this.getChannel(startupId.longValue()) : null) != null) {
                return ProgramGuideManager.parseIdFromUri(settings.getStartupChannelUri());
            }
            // A startup uri that does not resolve to a channel is removed from settings, so later
            // calls skip it.
            settings.setStartupChannelUri(null);
        }
        Uri uri = ChannelContract.buildRecentIdUri(1);
        List list = repository.queryChannelInfo(uri, null);
        if (!list.isEmpty()) {
            return ((Channel) list.get(0)).id;
        }
        return null;
    }

    @Override
    public final void onProgramsAdded(ChannelItem... items) {
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
            guideListener.onProgramsAdded(items);
        }
    }

    public final Long getDefaultProviderId() {
        // Applies only while the sources filter is shown and no source id is selected; otherwise
        // null.
        if (settings.isShowSourcesFilter() && this.findSelectedSourceId() == null) {
            if (settings.getEpgSelectedFilterCategoryId() != null || this.getDefaultChannelId() != null) {
                return settings.getEpgSelectedFilterCategoryId();
            }
            // Otherwise the best tag's category is looked up by tag id and memoized; a failed
            // lookup is not stored, so it is retried on the next call and null is returned.
            Tag tag = this.findBestSource();
            if (tag != null && !Objects.equals(tag.getId(), "8745f8b9-1532-4feb-9119-3f68393500a4")) {
                String id = tag.getId();
                HashMap map = sourceIdByKey;
                if (!map.containsKey(id)) {
                    ChannelEntry channelEntry = repository.findChannel(null, tag.getId());
                    if (channelEntry != null) {
                        map.put(tag.getId(), channelEntry.id);
                    }
                }
                return (Long) map.get(tag.getId());
            }
        }
        return null;
    }

    @Override
    public final void onProgramsRemoved(ChannelItem... items) {
        for (GuideListener guideListener : (ArrayList<GuideListener>) listeners) {
            guideListener.onProgramsRemoved(items);
        }
    }

    /**
     * Picks the browsable tag with the lowest sort order (ties broken by the higher index),
     * applying browsable and sort order overrides.
     */
    public final Tag findBestSource() {
        Tag best = null;
        // Tags hidden in the defaults or in their override are skipped, and an override's sort
        // order replaces the default's.
        TagRegistry defaults = settings.getCategoryCustom(null);
        TagRegistry overrides = settings.getCategoryOverride(null);
        if (defaults != null) {
            for (Tag tag : defaults.getTags().values()) {
                if (Boolean.FALSE.equals(tag.getBrowsable())) {
                    continue;
                }
                Tag.Builder builder = Tag.toBuilder(tag);
                if (overrides != null) {
                    Tag override = overrides.getTag(tag.getId());
                    if (override != null) {
                        if (Boolean.FALSE.equals(override.getBrowsable())) {
                            continue;
                        }
                        if (override.getSortOrder() != null) {
                            builder.sortOrder = override.getSortOrder();
                        }
                    }
                }
                Tag candidate = builder.build();
                // A candidate loses when the best so far has a sort order and the candidate's is
                // missing or larger, or when sort orders are equal and the best has the smaller
                // index; so with equal sort order the smaller index wins and an equal index lets
                // the later tag replace it. E.g. best (2, index 1) keeps its place against (2,
                // index 3) and yields to (1, any index).
                if (best != null && best.getSortOrder() != null && (candidate.getSortOrder() == null || candidate.getSortOrder().intValue() > best.getSortOrder().intValue())
                        || best != null && Objects.equals(best.getSortOrder(), candidate.getSortOrder()) && best.getIndex() != null && candidate.getIndex() != null
                        && best.getIndex().intValue() < candidate.getIndex().intValue()) {
                    continue;
                }
                best = candidate;
            }
        }
        return best;
    }

    public final Integer findSelectedSourceId() {
        if (!settings.isShowSourcesFilter()) {
            return null;
        }
        // -1 marks an unset stored id. With none stored, the first configured source id is the
        // fallback only when no browsable tag exists; with a best tag the source stays null and
        // getDefaultProviderId picks the tag's category instead.
        if (settings.preferences.getInt("epg_selected_source_id", -1) != -1) {
            int n = settings.preferences.getInt("epg_selected_source_id", -1);
            Integer n2 = null;
            if (n != -1) {
                n2 = n;
            }
            return n2;
        }
        if (this.findBestSource() == null) {
            Iterator iterator = settings.getSourceIds(true).iterator();
            if (iterator.hasNext()) {
                Integer n = (Integer) iterator.next();
                return n;
            }
        }
        return null;
    }

    /**
     * Effective filter category: the working value only while the sources filter is shown and a
     * change is pending.
     */
    public final Long getSelectedProviderId() {
        if (settings.isShowSourcesFilter() && pendingChanges) {
            return providerId;
        }
        return this.getDefaultProviderId();
    }

    @Override
    public final void onChannelsRemoved(ChannelEntry... entries) {
        Long selectedChannelId = this.getSelectedChannelId();
        // Like the hidden case in onChannelsUpdated, but every removed entry is dropped from the
        // list and cleared from the selections.
        for (ChannelEntry channelEntry : entries) {
            Map map = this.sources;
            if (map != null) {
                map.remove(channelEntry.id);
            }
            Long entryId = channelEntry.id;
            if (Objects.equals(entryId, settings.getEpgSelectedFilterCategoryId())) {
                settings.setEpgSelectedFilterCategoryId(null);
            }
            if (Objects.equals(entryId, settings.getEpgSelectedCategoryId())) {
                settings.setEpgSelectedCategoryId(null);
            }
            if (Objects.equals(entryId, selectedChannelId)) {
                this.setSelectedChannel(null);
            }
        }
        this.refreshListeners();
    }

    /**
     * Sync time last seen by the playback screen; a new one makes it reload the guide data.
     */
    public Long lastSyncTime;

    /**
     * The channel ids of the current filters, as the playback screen names them.
     */
    public final List<Long> getChannelIds() {
        return this.getRecordingIds();
    }

    /**
     * The selected category id (the "epg_selected_category_id" selection).
     */
    public final Long getCategoryId() {
        return this.getSelectedChannelId();
    }

    /**
     * Drops a pending selection: source, filter category, category and genre go back to the
     * stored ones, and the caches are cleared.
     */
    public final void loadDefaults() {
        // Unlike applyPendingChanges, resets all four values and the category list
        // unconditionally.
        sourceId = this.findSelectedSourceId();
        providerId = this.getDefaultProviderId();
        channelId = this.getDefaultSourceId();
        pendingGenreValue = null;
        pendingChanges = false;
        this.clearAllCaches();
    }

    /**
     * Per-channel guide data; fillIndexCandidates counts a channel as loaded only when channel is
     * non-null, and loadedAt records when the entry was created.
     */
    public static final class CacheEntry {
        public Channel channel;
        public List<ContentItem> programs;
        public List<ProgramEntry> segments;
        public Long loadedAt = System.currentTimeMillis();
    }

    /**
     * Receivers of guide changes registered through addListener; each notification goes to all
     * registered listeners in registration order.
     */
    public interface GuideListener {
        void onSegmentUpdated(ProgramEntry entry);

        void onProgramsAdded(ChannelItem... items);

        void onProgramsUpdated(ChannelItem... items);

        void onProgramsRemoved(ChannelItem... items);

        void onSourceSelected(Integer sourceId);

        void onChannelReordered(int position, Channel channel);

        void onDataRefreshed();

        void onRecordingsAdded(RecordingTimer... timers);

        void onRecordingsChanged(RecordingTimer... timers);

        void onRecordingsRemoved(RecordingTimer... timers);

        void onChannelSelected(Channel channel);

        void onLoadStarted();

        void onChannelInserted(long channelId);

        void onLoadFinished();

        void onReset();

        void onChannelMoved(int position, Channel channel);

        void onChannelUpdated(ProgramGuideManager manager, Channel channel);

        void onCleared();

        void onChannelPositionChanged(Channel channel, int from, int to);

        void onGuideInvalidated(ProgramGuideManager manager);
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }
}
