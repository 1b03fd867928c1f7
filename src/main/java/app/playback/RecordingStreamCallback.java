package app.playback;

import android.net.Uri;
import android.text.TextUtils;

import app.iptv.model.Programme;
import app.requests.HttpRequest;

/**
 * Receives the stream of a recording from its source (title = stream URL, null when none was
 * found), points the request at it like EpgSource.fillRequestFields and marks the open as done.
 */
public final class RecordingStreamCallback {
    public final PlaybackController controller;
    public final HttpRequest request;

    public RecordingStreamCallback(PlaybackController controller, HttpRequest request) {
        this.controller = controller;
        this.request = request;
    }

    public final void onResult(Programme programme) {
        String url = programme != null ? programme.title : null;
        request.drmInfo = null;
        request.uri = !TextUtils.isEmpty(url) ? Uri.parse(url) : null;
        request.mimeType = null;
        request.headers = null;
        request.streamType = request.defaultStreamType;
        request.subtitles = null;
        request.extras = null;
        controller.status = 4;
    }
}
