package se.elvinix.tvlibrary.core.ui.vod;

import app.catalog.provider.Episode;

/**
 * Pops the back stack and plays the episode, unless the fragment manager can no longer run transactions.
 */
public final class SafeCommitAction {
    public final SeriesEpisodePlayerActivity.EpisodePlayerFragment owner;
    public final androidx.fragment.app.FragmentManager fragment;
    public final Episode episode;

    public SafeCommitAction(SeriesEpisodePlayerActivity.EpisodePlayerFragment owner, androidx.fragment.app.FragmentManager fragment, Episode episode) {
        this.owner = owner;
        this.fragment = fragment;
        this.episode = episode;
    }

    /**
     * Both steps run only when neither check on the fragment manager holds.
     */
    public final void execute() {
        // An IllegalStateException from either step is swallowed, so the episode may not start and
        // the caller sees no error.
        try {
            // Skip when the fragment manager can no longer run transactions
            if (!(fragment.isDestroyed() || fragment.isStateSaved())) {
                fragment.popBackStack();
                SeriesEpisodePlayerActivity.EpisodePlayerFragment.playEpisode(owner, episode);
            }
        } catch (IllegalStateException e) {
            // Ignored
        }
    }
}
