package app.playback;

import app.catalog.provider.Channel;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.requests.HttpRequest;

/**
 * Resolves the live stream of a channel by the source's channel id.
 */
public final class SubtitleMatchFilter extends StreamLoader {
    public final Channel channel;
    public final HttpRequest request;

    public SubtitleMatchFilter(PlaybackController presenter, Channel channel, HttpRequest request) {
        super(presenter);
        this.channel = channel;
        this.request = request;
    }

    @Override
    public final boolean fetch(ResultCallback<Programme> callback) {
        return presenter.mediaClient.loadEpgEntries(channel.channelId, callback);
    }
}
