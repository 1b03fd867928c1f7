package app.playback;

import app.catalog.provider.Channel;
import app.requests.HttpRequest;
import app.settings2.SettingsStore;

/**
 * Takes the live stream of a channel. Timeshift is allowed when the source has a timeshift
 * location and the channel does not prohibit it.
 */
public final class SubtitleResultCallback extends StreamResultCallback {
    public final SettingsStore settings;
    public final Channel channel;
    public final int sourceId;

    public SubtitleResultCallback(PlaybackController presenter, HttpRequest request, SettingsStore settings, Channel channel) {
        super(presenter, request);
        this.settings = settings;
        this.channel = channel;
        this.sourceId = presenter.mediaClient.providerId;
    }

    @Override
    public final boolean isTimeshift() {
        return settings.isTimeshiftEnabled(sourceId) && !channel.isTimeshiftProhibited();
    }
}
