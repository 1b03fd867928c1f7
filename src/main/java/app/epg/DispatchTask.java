/*
 * Runnable that carries out one of five deferred actions selected by the action code; each action
 * casts the target to the type it expects. Action 0 queries the search fragment's channels again
 * and compares them with the Channel items in the first search row. For each item that changed, it
 * posts a SearchUpdateTask to the main handler. Action 1 requests focus on an ItemList, action 2
 * opens the next-episode screen over playback when a following episode exists, action 3 calls B on
 * its target, and any higher code delivers a null result to a settings Callback.
 */
package app.epg;

import java.util.HashMap;
import java.util.List;

import app.catalog.provider.Channel;
import app.catalog.provider.Episode;
import app.settings.UriHelper;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.vod.SafeCommitAction;
import se.elvinix.tvlibrary.core.ui.vod.SeriesEpisodePlayerActivity;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.SearchActivity;
import se.quanotec.sparkle.SettingsActivity.MainSettings.MainSettingsFragment.Callback;

public final class DispatchTask implements Runnable {
    public final int action;
    public final Object target;
    public DispatchTask(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        int action = this.action;
        Object target = this.target;

        switch(action) {
            case 0:
                SearchActivity.SearchFragment fragment = (SearchActivity.SearchFragment) target;
                int defaultValue = SearchActivity.SearchFragment.defaultValue;
                HashMap<Long, Channel> channelMap = new HashMap<>();
                List<Channel> channelList = fragment.repository.queryChannels(UriHelper.buildProgramUri(null, null, null, true, null, fragment.sourceId), null);

                // Indexes the fresh query results by channel id so each row item can be matched by
                // a single lookup.
                for (Channel channel : channelList) {
                    channelMap.put(channel.id, channel);
                }

                androidx.leanback.widget.b_2 adapter = (androidx.leanback.widget.b_2) ((androidx.leanback.widget.i0_2) fragment.rowsAdapter.u.get(0)).d;
                for(int i=0; i < adapter.e(); i++) {
                    // Only Channel items whose id appears in the fresh results and that are no
                    // longer equal to them get replaced. Each replacement is posted to the main
                    // handler instead of being applied here.
                    if(adapter.a(i) instanceof Channel && channelMap.containsKey(((Channel) adapter.a(i)).id)) {
                        if(!channelMap.get(((Channel) adapter.a(i)).id).equals(adapter.a(i))) {
                            fragment.mainHandler.post(new SearchUpdateTask(adapter, i, channelMap));
                        }
                    }
                }
                return;

            case 1:
                ((ItemList) target).requestFocus();
                return;
            case 2:
                SeriesEpisodePlayerActivity.EpisodePlayerFragment fragment2 = (SeriesEpisodePlayerActivity.EpisodePlayerFragment) target;
                int code = SeriesEpisodePlayerActivity.EpisodePlayerFragment.DEFAULT_CODE;
                Episode episode = fragment2.getEpisodeAtOffset(1);

                // With no episode after the current one, this action does nothing.
                if (episode != null) {
                    fragment2.E1(true);
                    androidx.fragment.app.k0_2 fm = fragment2.Q0();

                    SeriesEpisodePlayerActivity.NextEpisodeFragment fragment3 = new SeriesEpisodePlayerActivity.NextEpisodeFragment();
                    // The next-episode fragment's listener is a SafeCommitAction built from the
                    // player fragment, its fragment manager and the next episode.
                    fragment3.nextEpisodeListener = new SafeCommitAction(fragment2, fm, episode);

                    androidx.fragment.app.k0_2 fragmentManager = fragment2.Q0();
                    androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
                    transaction.d(R.id.playback_fragment_root, fragment3, "next_episode_fragment_tag", 1);
                    transaction.c(null);
                    transaction.g(false);

                    // The fragment is marked as changing episodes only when a next episode exists
                    // and its screen has been queued.
                    fragment2.episodeChanging = true;
                }
                return;

            case 3:
                ((androidx.media3.exoplayer.source.m_2) target).B();
                return;

            default:
                Callback callback = (Callback) target;
                // Every action code other than 0 to 3 reaches this branch and reports a null
                // result.
                callback.onResult(null);
                return;

        }
    }
}
