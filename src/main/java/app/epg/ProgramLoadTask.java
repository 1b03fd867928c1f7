/*
 * Fills the program guide cache for the channels near a given one and refreshes their rows. It
 * finds the starting index and asks ProgramGuideManager for nearby channel ids with their list
 * positions. It loads those channels and all their programs in one query, then builds each
 * channel's cached time segments; channels blocked by rating get segments without program data.
 * Each cache entry is stamped with the current half-hour slot and attached to its ChannelItem, and
 * an AdapterNotifier is posted to the list for that row.
 */
package app.epg;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.LongSparseArray;

import app.db.ProgramContract;
import app.epg.db.LongKeyGrouper;
import app.epg.db.ProgramMapper;
import app.catalog.provider.Channel;
import app.catalog.provider.TvRepository;
import app.tvrating.TvRatingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class ProgramLoadTask implements Runnable {
    public final ProgramGuideManager movieManager;
    public final ItemList itemList;
    public final LoadContext category;
    public final long startTime;
    public final long endTime;
    public final long windowLength;
    public ProgramLoadTask(LoadContext category, ProgramGuideManager movieManager, ItemList itemList, long startTime, long endTime, long windowLength) {
        this.category = category;
        this.movieManager = movieManager;
        this.itemList = itemList;
        this.startTime = startTime;
        this.endTime = endTime;
        this.windowLength = windowLength;
    }

    @Override
    public final void run() {
        ChannelGuideFragment fragment = category.scope;
        ItemList list = this.itemList;
        List<Object> items = list.getItems();

        ProgramGuideManager loader = this.movieManager;
        Long startTime = this.startTime;

        List<Long> ids = loader.getRecordingIds();
        // The startTime value is boxed and searched for in the recording id list to find the
        // starting index; an absent value gives -1.
        int startIndex = ((ArrayList<Long>) ids).indexOf(startTime);
        HashMap<Long, Integer> positionMap = loader.findNearbyChannels(loader.getRecordingIds(), loader.channelCache, startIndex);

        // With no nearby channels, no query runs and no row is refreshed.
        if (!positionMap.isEmpty()) {
            LongSparseArray<Channel> channelMap = loader.getChannelsById(new ArrayList<>(positionMap.keySet()));
            ArrayList<Long> filterIds = new ArrayList<>(positionMap.keySet());

            TvRepository repo = loader.repository;
            Uri uri = ProgramContract.buildFilterUri(null, filterIds, null, null, null, Boolean.FALSE);
            ContentResolver resolver = repo.contentResolver;
            LongSparseArray<List> programMap = new LongSparseArray<>();
            // One provider query fetches the programs for all nearby channels, and the results
            // land in programMap, which is read below by channel id.
            ProgramMapper.queryPrograms(uri, resolver, new LongKeyGrouper(programMap));

            long current = System.currentTimeMillis();
            // Rounds now down to the start of its 30-minute slot counted from the epoch. For
            // example, a time 47 minutes past an hour becomes 30 minutes past that hour.
            long halfHour = current - current % TimeUnit.MINUTES.toMillis(30);

            for (Map.Entry<Long, Integer> entry : positionMap.entrySet()) {
                long id = entry.getKey();
                int itemIndex = entry.getValue();

                ProgramGuideManager.CacheEntry cacheEntry = loader.getChannelCache(id);
                // The cached entry is updated in place, and a channel missing from channelMap
                // leaves its channel null.
                cacheEntry.channel = channelMap.get(id);

                // A channel counts as blocked only when rating control is enabled and its search
                // terms hit the blocked rating list.
                boolean blocked = TvRatingManager.getInstance().isEnabled(list.getContext()) && TvRatingManager.getInstance().isRatingListBlocked(list.getContext(),
                        loader.buildSearchTerms(channelMap.get(id), null));

                if (blocked) {
                    Long sourceId = channelMap.get(id) != null ? channelMap.get(id).sourceId : null;
                    // Blocked channels get segments built with no program list and no start slot
                    // and with the final flag true; their cached programs are left as they were.
                    cacheEntry.segments = loader.buildProgramSegments(list.getContext(), id, sourceId, null, null, endTime, windowLength, true);
                } else {
                    cacheEntry.programs = programMap.get(id);
                    Long sourceId = channelMap.get(id) != null ? channelMap.get(id).sourceId : null;
                    cacheEntry.segments = loader.buildProgramSegments(list.getContext(), id, sourceId, cacheEntry.programs, halfHour, endTime, windowLength, false);
                }

                // Both branches stamp the entry with the half-hour slot as its load time.
                cacheEntry.loadedAt = halfHour;
                ((ChannelGuideFragment.ChannelItem) items.get(itemIndex)).channelData = cacheEntry;

                // Each affected row is notified separately by a posted AdapterNotifier for its own
                // index. itemIndex must be a valid position in items, or the cast above fails.
                list.post(new AdapterNotifier(list, itemIndex));
            }
        }
    }
}
