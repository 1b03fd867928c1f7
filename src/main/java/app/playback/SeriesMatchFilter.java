package app.playback;

import app.catalog.provider.Episode;
import app.catalog.provider.Series;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.requests.HttpRequest;

/**
 * Resolves the stream of an episode from its source id and url, or the series url when the
 * episode has none.
 */
public final class SeriesMatchFilter extends StreamLoader {
    public final Episode episode;
    public final Series series;
    public final HttpRequest request;

    public SeriesMatchFilter(PlaybackController presenter, Episode episode, Series series, HttpRequest request) {
        super(presenter);
        this.episode = episode;
        this.series = series;
        this.request = request;
    }

    @Override
    public final boolean fetch(ResultCallback<Programme> callback) {
        return presenter.mediaClient.loadStreams(episode.seriesEpisodeId, episode.url != null ? episode.url : series.url, callback);
    }
}
