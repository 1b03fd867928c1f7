/*
 * Runnable that reports the fragment's current series to each registered listener as having no
 * selected episode, by calling onEpisodeAction with a null episode. It skips the calls when the
 * activity is destroyed, the fragment is not added, or the fragment has no series yet. This keeps
 * listeners from receiving a null series or running against a dead screen.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import java.util.ArrayList;

import androidx.fragment.app.FragmentActivity;

/**
 * Tells the listeners that no episode is selected, while the fragment is still shown.
 */
public final class EpisodeRefreshRunnable implements Runnable {
    public final SeriesEpisodesActivity.SeriesEpisodesFragment fragment;
    public final FragmentActivity activity;

    public EpisodeRefreshRunnable(SeriesEpisodesActivity.SeriesEpisodesFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!(activity.isDestroyed() || !fragment.isAdded() || fragment.series == null)) {
            for (SeriesEpisodesActivity.SeriesEpisodesFragment.EpisodeActionListener episodeActionListener
                    : (ArrayList<SeriesEpisodesActivity.SeriesEpisodesFragment.EpisodeActionListener>) fragment.listeners) {
                episodeActionListener.onEpisodeAction(fragment.series, null);
            }
        }
    }
}
