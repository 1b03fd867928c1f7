package app.epg;

import app.catalog.provider.Episode;
import se.elvinix.tvlibrary.core.ui.vod.SafeCommitAction;
import se.elvinix.tvlibrary.core.ui.vod.SeriesEpisodePlayerActivity;
import se.quanotec.sparkle.R;

/**
 * Kind 2 of the merged class DispatchTask: offers the next episode of the series over the player.
 */
public final class NextEpisodeTask implements Runnable {
    public final SeriesEpisodePlayerActivity.EpisodePlayerFragment target;

    public NextEpisodeTask(SeriesEpisodePlayerActivity.EpisodePlayerFragment target) {
        this.target = target;
    }

    @Override
    public final void run() {
        SeriesEpisodePlayerActivity.EpisodePlayerFragment fragment2 = target;
        // Looks one episode ahead; with no next episode nothing changes.
        Episode episode = fragment2.getEpisodeAtOffset(1);

        if (episode != null) {
            fragment2.hideControlsOverlay(true);
            androidx.fragment.app.FragmentManager fm = fragment2.getParentFragmentManager();

            SeriesEpisodePlayerActivity.NextEpisodeFragment fragment3 = new SeriesEpisodePlayerActivity.NextEpisodeFragment();
            // The next-episode fragment's listener carries the episode found above.
            fragment3.nextEpisodeListener = new SafeCommitAction(fragment2, fm, episode);

            fragment2.getParentFragmentManager().beginTransaction()
                    .add(R.id.playback_fragment_root, fragment3, "next_episode_fragment_tag")
                    .addToBackStack(null)
                    .commit();

            // Set only after the transaction, and only when a next episode exists.
            fragment2.episodeChanging = true;
        }
    }
}
