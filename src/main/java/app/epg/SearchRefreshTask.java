package app.epg;

import java.util.HashMap;
import java.util.List;

import app.catalog.provider.Channel;
import app.settings.UriHelper;
import se.quanotec.sparkle.SearchActivity;

/**
 * Kind 0 of the merged class DispatchTask: reads the channels of the search again and updates the
 * entries of the first row whose channel has changed.
 */
public final class SearchRefreshTask implements Runnable {
    public final SearchActivity.SearchFragment target;

    public SearchRefreshTask(SearchActivity.SearchFragment target) {
        this.target = target;
    }

    @Override
    public final void run() {
        SearchActivity.SearchFragment fragment = target;
        HashMap<Long, Channel> channelMap = new HashMap<>();
        // Re-queries the channels of the current query and indexes them by id for comparison
        // with the first row.
        List<Channel> channelList = fragment.searchRepository.queryChannelInfo(UriHelper.buildProgramUri(null, null, null, true, null, fragment.lastQuery), null);

        for (Channel channel : channelList) {
            channelMap.put(channel.id, channel);
        }

        androidx.leanback.widget.ArrayObjectAdapter adapter = (androidx.leanback.widget.ArrayObjectAdapter) ((androidx.leanback.widget.ListRow) fragment.rowsAdapter.get(0)).getAdapter();
        // Only entries whose channel still exists but no longer equals the fresh copy get
        // an update, posted through the main handler.
        for (int i = 0; i < adapter.size(); i++) {
            if (adapter.get(i) instanceof Channel && channelMap.containsKey(((Channel) adapter.get(i)).id)) {
                if (!channelMap.get(((Channel) adapter.get(i)).id).equals(adapter.get(i))) {
                    fragment.mainHandler.post(new SearchUpdateTask(adapter, i, channelMap));
                }
            }
        }
    }
}
