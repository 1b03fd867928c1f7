/*
 * Adapts the generic playback ticker to an episode player. Next and previous step through the
 * series using the fragment's episode lookup. Play restarts an unprepared stream unless a seek is
 * pending, and stopping also clears the fragment's handler queue. All state lives in the fragment;
 * the navigator only holds a reference to it.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import androidx.annotation.NonNull;

import app.catalog.provider.Episode;
import app.playback.PlaybackController;
import app.playback.PlaybackTicker;
import app.ui.PlaybackFragment;

public final class EpisodePlayerNavigator extends PlaybackTicker
{
    /**
     * The owning player fragment; every action reads episodes, controls or the handler from it.
     */
    public final SeriesEpisodePlayerActivity.EpisodePlayerFragment activity;

    public EpisodePlayerNavigator(@NonNull SeriesEpisodePlayerActivity.EpisodePlayerFragment activity, @NonNull PlaybackController controller) {
        super(controller);
        this.activity = activity;
    }

    @Override
    public final void next() {
        // After the last episode there is nothing to advance to, so the hosting activity is closed
        // instead.
        Episode nextEpisode = this.activity.getEpisodeAtOffset(1);
        if (nextEpisode != null) {
            SeriesEpisodePlayerActivity.EpisodePlayerFragment.playEpisode(activity, nextEpisode);
        }
        else {
            activity.requireActivity().finish();
        }
    }

    @Override
    public final void play() {
        if (!isPrepared()) {
            PlaybackFragment.PlaybackControls controls = this.activity.playbackControls;
            // A pending seek step list or a non-zero seek offset skips the restart, so only an
            // unprepared player with no pending seek is restarted before the base play runs.
            if (controls != null && (controls.pendingSeekSteps != null || controls.pendingSeekOffset != 0)) {
                ;
            }
            else {
                this.activity.restartPlayback();
            }
        }
        super.play();
    }

    @Override
    public final void previous() {
        // With no earlier episode, previous rewinds the current one to its start instead of doing
        // nothing.
        Episode prevEpisode = this.activity.getEpisodeAtOffset(-1);
        if (prevEpisode != null) {
            SeriesEpisodePlayerActivity.EpisodePlayerFragment.playEpisode(activity, prevEpisode);
        }
        else {
            PlaybackFragment.PlaybackControls controls = this.activity.playbackControls;
            if (controls != null) {
                controls.seekTo(0);
            }
        }
    }

    @Override
    public final void stopPlayback(int stopAction) {
        super.stopPlayback(stopAction);
        // removeCallbacksAndMessages(null) drops every queued runnable and message, so no
        // scheduled work runs after playback stops.
        this.activity.handler.removeCallbacksAndMessages(null);
    }
}
