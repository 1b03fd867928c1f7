package app.playback;

import android.net.Uri;
import android.text.TextUtils;

import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.requests.HttpRequest;

/**
 * Receives the stream a source resolved for an open request and marks the open as finished
 * (status 4), on the source's thread. The programme carries title = stream URL, subtitle = DRM
 * scheme, description = licence URL or clear keys, episodeNumber = stream type and channelId =
 * the source's session id; rating and durationMinutes are set only when the source answered with
 * an error (message and code). Without a stream the request's uri becomes null.
 */
public abstract class StreamResultCallback implements ResultCallback<Programme> {
    public final PlaybackController presenter;
    public final HttpRequest request;

    public StreamResultCallback(PlaybackController presenter, HttpRequest request) {
        this.presenter = presenter;
        this.request = request;
    }

    /**
     * Whether the player may keep a timeshift buffer for the stream. Only live items can.
     */
    public boolean isTimeshift() {
        return false;
    }

    @Override
    public final void onResult(Programme programme) {
        HttpRequest request = this.request;
        boolean found = programme != null && programme.rating == null && programme.durationMinutes == null
                && !TextUtils.isEmpty(programme.title);
        request.uri = found ? Uri.parse(programme.title) : null;
        request.drmInfo = found ? programme.subtitle : null;
        request.mimeType = found ? programme.description : null;
        request.headers = null;
        // A forced type (the retune ladder) wins over the one the source names.
        request.streamType = request.defaultStreamType != null ? request.defaultStreamType : found ? programme.episodeNumber : null;
        request.subtitles = null;
        request.extras = null;
        request.timeshift = found && isTimeshift();
        request.error = programme != null ? programme.rating : null;
        presenter.subscriptionId = found ? programme.channelId : null;
        presenter.status = 4;
    }
}
