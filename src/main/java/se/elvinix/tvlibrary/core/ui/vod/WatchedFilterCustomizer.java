/*
 * Episode editor driven by an activity result. Both methods set the builder's watched flag to true
 * when the result intent's action is series_episode_set_watched and to false for any other action,
 * then return the built object. The result must carry an intent, because getData() is read without
 * a null check.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import app.catalog.provider.Episode;
import app.iptv.model.SeriesEpisode;
import se.elvinix.tvlibrary.core.data.ContentHelper;

/**
 * Sets the watched flag of the edited episodes from the action of the result's intent.
 */
public final class WatchedFilterCustomizer implements ContentHelper.EpisodeEditor {
    public final androidx.activity.result.ActivityResult host;

    public WatchedFilterCustomizer(androidx.activity.result.ActivityResult host) {
        this.host = host;
    }

    @Override
    public final Episode editEpisode(Episode.EpisodeBuilder builder) {
        builder.watched = "series_episode_set_watched".equals(host.getData().getAction());
        return builder.build();
    }

    @Override
    public final SeriesEpisode editSeriesEpisode(SeriesEpisode.SeriesEpisodeBuilder builder) {
        builder.watched = "series_episode_set_watched".equals(host.getData().getAction());
        return builder.build();
    }
}
