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
        // Looks one episode ahead; with no next episode nothing changes.
        Episode episode = target.getEpisodeAtOffset(1);

        if (episode != null) {
            target.hideControlsOverlay(true);
            androidx.fragment.app.FragmentManager fm = target.getParentFragmentManager();

            SeriesEpisodePlayerActivity.NextEpisodeFragment nextEpisodeFragment = new SeriesEpisodePlayerActivity.NextEpisodeFragment();
            // The next-episode fragment's listener carries the episode found above.
            nextEpisodeFragment.nextEpisodeListener = new SafeCommitAction(target, fm, episode);

            target.getParentFragmentManager().beginTransaction()
                    .add(R.id.playback_fragment_root, nextEpisodeFragment, "next_episode_fragment_tag")
                    .addToBackStack(null)
                    .commit();

            // Set only after the transaction, and only when a next episode exists.
            target.episodeChanging = true;
        }
    }
}
