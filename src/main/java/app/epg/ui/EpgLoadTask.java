/*
 * Loads guide data for the channels near the current position and hands the result to the UI. It
 * asks the adapter's ProgramGuideManager for the nearby channels of the given group type, then
 * fetches their Channel records and all their programs in one provider query. Each channel's cache
 * entry is filled with the channel, its programs, the built segments and the load time. A copy of
 * the cache replaces the adapter's channelEntries under the manager's lock. A task posted to
 * imageHandler then points each row adapter at its entry and notifies the rows through
 * EpgPositionUpdater.
 */
package app.epg.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.LongSparseArray;

import app.catalog.provider.Channel;
import app.catalog.provider.TvRepository;
import app.db.ProgramContract;
import app.epg.ProgramGuideManager;
import app.epg.db.LongKeyGrouper;
import app.epg.db.ProgramMapper;
import app.tvrating.TvRatingManager;

import se.quanotec.sparkle.epg.EpgChannelAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class EpgLoadTask implements Runnable {
    public final EpgChannelAdapter owner;
    /**
     * Passed unchanged to findNearbyChannels to choose which channels count as nearby.
     */
    public final int groupType;
    /**
     * Used as the reference time when building segments, and stored as loadedAt on each refreshed
     * cache entry.
     */
    public final long timestamp;

    public EpgLoadTask(EpgChannelAdapter epgChannelAdapter, int i, long j) {
        this.owner = epgChannelAdapter;
        this.groupType = i;
        this.timestamp = j;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        List channelSelection;
        ArrayList list;
        EpgChannelAdapter epgChannelAdapter = this.owner;
        int i = this.groupType;
        long j = this.timestamp;
        HashMap hashMapFindNearbyChannels = epgChannelAdapter.channelData.findNearbyChannels(epgChannelAdapter.channelIds, epgChannelAdapter.channelData.channelCache, i);
        // An empty result leaves list null, which ends the task before any UI work is posted.
        if(hashMapFindNearbyChannels.isEmpty()) {
            list = null;
        } else {
            // One lookup covers all the nearby ids, and then each cache entry gets its Channel. An
            // id with no record leaves null in that entry.
            LongSparseArray channelsById = epgChannelAdapter.channelData.getChannelsById(new ArrayList(hashMapFindNearbyChannels.keySet()));
            for(Long l : (Set<Long>) hashMapFindNearbyChannels.keySet()) {
                epgChannelAdapter.channelData.getChannelCache(l.longValue()).channel = (Channel) channelsById.get(l.longValue());
            }
            ProgramGuideManager programGuideManager = epgChannelAdapter.channelData;
            ArrayList arrayList = new ArrayList(hashMapFindNearbyChannels.keySet());
            TvRepository tvRepository = programGuideManager.repository;
            tvRepository.getClass();
            // Filters the query to the nearby channel ids only, with the last argument FALSE; the
            // other filter parts are left null.
            Uri uriBuildFilterUri = ProgramContract.buildFilterUri(null, arrayList, null, null, null, Boolean.FALSE);
            ContentResolver contentResolver = tvRepository.contentResolver;
            LongSparseArray longSparseArray = new LongSparseArray();
            // LongKeyGrouper collects the query rows into longSparseArray. The array is then read
            // below by channel id to get that channel's program list.
            ProgramMapper.queryPrograms(uriBuildFilterUri, contentResolver, new LongKeyGrouper(longSparseArray));
            for(Long l2 : (Set<Long>) hashMapFindNearbyChannels.keySet()) {
                TvRatingManager tvRatingManager = TvRatingManager.getInstance();
                Context context = epgChannelAdapter.epg.context;
                tvRatingManager.getClass();
                // When TvRatingManager is enabled and the channel's search terms match a blocked
                // rating list, segments are built with no programs, no reference time and the
                // final flag true. The cached program list is left untouched in that case.
                if(TvRatingManager.isEnabled(context) && TvRatingManager.getInstance().isRatingListBlocked(epgChannelAdapter.epg.context, epgChannelAdapter.channelData.buildSearchTerms((Channel) channelsById.get(l2.longValue()), null))) {
                    ProgramGuideManager.CacheEntry channelCache = epgChannelAdapter.channelData.getChannelCache(l2.longValue());
                    ProgramGuideManager programGuideManager2 = epgChannelAdapter.channelData;
                    Context context2 = epgChannelAdapter.epg.context;
                    Long l3 = channelsById.get(l2.longValue()) != null ? ((Channel) channelsById.get(l2.longValue())).sourceId : null;
                    TimelineAdapter timelineAdapter = epgChannelAdapter.epg.timelineAdapter;
                    channelCache.segments = programGuideManager2.buildProgramSegments(context2, l2, l3, null, null, timelineAdapter.startTime, timelineAdapter.endTime, true);
                } else {
                    // Otherwise the grouped programs are cached and the segments are built from
                    // them around the task's timestamp. A channel with no grouped programs gets a
                    // null list.
                    List<app.catalog.provider.ContentItem> list2 = (List) longSparseArray.get(l2.longValue());
                    epgChannelAdapter.channelData.getChannelCache(l2.longValue()).programs = list2;
                    ProgramGuideManager programGuideManager3 = epgChannelAdapter.channelData;
                    Context context3 = epgChannelAdapter.epg.context;
                    Long l4 = channelsById.get(l2.longValue()) != null ? ((Channel) channelsById.get(l2.longValue())).sourceId : null;
                    Long lValueOf = Long.valueOf(j);
                    TimelineAdapter timelineAdapter2 = epgChannelAdapter.epg.timelineAdapter;
                    channelSelection = programGuideManager3.buildProgramSegments(context3, l2, l4, list2, lValueOf, timelineAdapter2.startTime, timelineAdapter2.endTime, false);
                    epgChannelAdapter.channelData.getChannelCache(l2.longValue()).segments = channelSelection;
                }
                // Set for every nearby channel, whichever branch built its segments.
                epgChannelAdapter.channelData.getChannelCache(l2.longValue()).loadedAt = j;
            }
            // The copy is made under the same lock that EpgUpdateTask holds when it swaps
            // channelIds and channelEntries, so the two replacements do not interleave.
            synchronized(epgChannelAdapter.channelData.lock) {
                epgChannelAdapter.channelEntries = new HashMap(epgChannelAdapter.channelData.channelCache);
            }
            list = new ArrayList(hashMapFindNearbyChannels.keySet());
        }
        if(list == null) {
            return;
        }
        final ArrayList loaded = list;
        // Adapter entries and row notifications are both applied on imageHandler rather than in
        // this task.
        epgChannelAdapter.imageHandler.post(new Runnable() {
            @Override  // java.lang.Runnable
            public void run() {
                // Collects the ids whose current row adapter reports more than one segment.
                // EpgPositionUpdater notifies those rows with payload 6 and the rest with payload
                // 5.
                ArrayList arrayList2 = new ArrayList();
                Iterator it = loaded.iterator();
                while(it.hasNext()) {
                    Long l5 = (Long) it.next();
                    EpgProgramAdapter epgProgramAdapter = (EpgProgramAdapter) epgChannelAdapter.programAdapters.get(l5);
                    if(epgProgramAdapter != null && epgProgramAdapter.getPrograms() != null && epgProgramAdapter.getPrograms().size() > 1) {
                        arrayList2.add(l5);
                    }
                    // Points each loaded id's adapter, obtained through getProgramAdapter, at that
                    // id's entry in the copied channelEntries.
                    epgChannelAdapter.getProgramAdapter(l5.longValue()).channelData = (ProgramGuideManager.CacheEntry) epgChannelAdapter.channelEntries.get(l5);
                }
                new EpgPositionUpdater(epgChannelAdapter, loaded, arrayList2).run();
            }
        });
    }
}
