/*
 * Turns a playback-info JSON status into a Programme that points at the static stream of the first
 * media source, or into null, and always reports it to the RecordingStreamCallback.
 */
package app.network;

import android.util.Log;

import app.playback.RecordingStreamCallback;

import app.api.model.MediaSource;
import app.api.model.PlaybackInfo;
import app.epg2.EpgSource;
import app.iptv.model.Programme;
import com.google.gson.Gson;

public final class StreamDetailsCallback implements EpgSource.StatusListener {
    public final JellyfinLiveTvService owner;
    public final RecordingStreamCallback listener;

    public StreamDetailsCallback(JellyfinLiveTvService owner, RecordingStreamCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onStatus(int code, String body) {
        Programme programme = null;
        try {
            if (body != null) {
                PlaybackInfo playbackInfo = new Gson().fromJson(body, PlaybackInfo.class);
                if (playbackInfo != null && playbackInfo.getMediaSources() != null && playbackInfo.getMediaSources().size() > 0) {
                    programme = new Programme((String) null, owner.baseUrl + "/Videos/" + ((MediaSource) playbackInfo.getMediaSources().get(0)).getId() + "/stream?static=true");
                }
            }
        } catch (Exception e) {
            // A parse error is logged and the listener still receives null.
            Log.e("gi.a", "Unhandled exception when parsing recording stream details", e);
        }
        // Called exactly once, with null when the body is null, when no sources exist, or when
        // parsing failed.
        listener.onResult(programme);
    }
}
