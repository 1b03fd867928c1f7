package app.playback;

import app.requests.HttpRequest;
import app.settings2.SettingsStore;

/**
 * Takes the catch-up stream of a program. Timeshift follows the source's timeshift location (with
 * a server location the player probes the server for seek positions).
 */
public final class SubtitleSimpleResultCallback extends StreamResultCallback {
    public final SettingsStore settings;
    public final int sourceId;

    public SubtitleSimpleResultCallback(PlaybackController presenter, HttpRequest request, SettingsStore settings) {
        super(presenter, request);
        this.settings = settings;
        this.sourceId = presenter.mediaClient.providerId;
    }

    @Override
    public final boolean isTimeshift() {
        return settings.isTimeshiftEnabled(sourceId);
    }
}
