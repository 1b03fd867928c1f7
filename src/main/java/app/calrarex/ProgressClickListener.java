/*
 * Click handler that plays an episode. It resumes from the saved position only when that position
 * is positive and, if a runtime is known, earlier than ONE_MINUTE_MS before the runtime ends.
 */
package app.calrarex;

import android.view.View;

import app.catalog.provider.Episode;
import app.settings2.Timeouts;
import se.elvinix.tvlibrary.core.ui.vod.SeriesHeaderFragment;

public final class ProgressClickListener implements View.OnClickListener {
    public final SeriesHeaderFragment fragment;
    public final Episode episode;

    public ProgressClickListener(SeriesHeaderFragment fragment, Episode episode) {
        this.fragment = fragment;
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        Episode episode = this.episode;
        Long playbackPosition = episode.playbackPosition;
        // With runtime R and position P, resume is P only while 0 < P < R - ONE_MINUTE_MS. A null
        // runtime accepts any positive P; otherwise null is passed and playback starts without a
        // position.
        Long resume = playbackPosition != null && playbackPosition.longValue() > 0 && (episode.runtime == null || episode.playbackPosition.longValue() < episode.runtime.intValue() - Timeouts.ONE_MINUTE_MS) ? episode.playbackPosition : null;
        SeriesHeaderFragment.startEpisodePlayer(this.fragment, episode.id, resume);
    }
}
