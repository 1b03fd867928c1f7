package channelselector.ui;

import android.net.Uri;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.TvRepository;
import app.db.ChannelContract;
import app.settings.UriHelper;

import java.util.ArrayList;
import java.util.Objects;

import se.elvinix.tvlibrary.core.ui.multiview.ChannelSelectorActivity;
import se.elvinix.tvlibrary.core.ui.multiview.SelectionHolder;

/**
 * Task for loading channels for a channel selector row.
 *
 * The task loads the channels matching the given entry and posts the result to the row adapter's
 * handler.
 */
public final class ChannelLoadTask implements Runnable {

    /**
     * The row adapter to update.
     */
    public final ChannelSelectorActivity.ChannelSelectorFragment.ChannelAdapter selector;

    /**
     * The entry matching this row.
     */
    public final ChannelEntry entry;

    /**
     * The repository instance to load from.
     */
    public final TvRepository repository;

    /**
     * The delegate the loaded selection is forwarded to.
     */
    public final SelectionHolder callback;

    public ChannelLoadTask(ChannelSelectorActivity.ChannelSelectorFragment.ChannelAdapter selector,
                           ChannelEntry entry,
                           TvRepository repository,
                           SelectionHolder callback) {
        this.selector = selector;
        this.entry = entry;
        this.repository = repository;
        this.callback = callback;
    }

    /**
     * Only reads from the adapter here; every change to it happens in the posted ChannelUpdateTask
     * on selector.handler.
     */
    @Override
    public void run() {

        // Choose which query to run based on entry
        Uri channelUri;
        // An id of -1 marks the recent-channels row; its query is limited to the adapter's
        // recentCount.
        if (entry.id == -1)
            channelUri = ChannelContract.buildRecentIdUri(selector.recentCount);
        else {
            // Entries with this uuid are not filtered by channel id
            Long channelId = !"8745f8b9-1532-4feb-9119-3f68393500a4".equals(entry.categoryId) ? entry.id : null;
            channelUri = UriHelper.buildProgramUri(null, channelId, null, true, null, null);
        }
        // If no URI could be built, fall back to the contract's base content URI.
        if (channelUri == null) {
            channelUri = ChannelContract.CONTENT_URI;
        }

        // Ids and channels are filled in the same order, so index i refers to the same channel in
        // both.
        ArrayList<Long> queryIds = new ArrayList<>();
        ArrayList<Channel> queryResult = new ArrayList<>();

        // Load channels, accept all or browsable only
        ArrayList<Channel> channels = (ArrayList<Channel>) repository.queryChannelInfo(channelUri, null);
        for (Channel channel : channels) {
            // With hasStableIds off every channel is kept; with it on, only a browsable of exactly 0
            // is dropped, so a null browsable is kept.
            if (!selector.hasStableIds || !Objects.equals(channel.browsable, Integer.valueOf(0)))
                queryResult.add(channel);
        }

        // Extract ids for rows
        for (Channel channel : queryResult)
            queryIds.add(channel.id);

        // Update row on the adapter's handler
        selector.handler.post(new ChannelUpdateTask(selector, queryIds, queryResult, callback));
    }
}
