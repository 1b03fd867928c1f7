/*
 * Turns the body of a playback-info answer into a Programme for a ResultCallback. The JSON is
 * parsed with Gson and only the first media source counts: its live stream id and path form the
 * Programme. A missing body, an empty media source list or a parse error gives null, and the
 * callback is called in every case, whatever the status code.
 */
package app.network;

import android.util.Log;

import app.api.model.MediaSource;
import app.api.model.PlaybackInfo;
import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;

import com.google.gson.Gson;

public final class PlaybackInfoCallback implements EpgSource.StatusListener {
    public final ResultCallback callback;

    public PlaybackInfoCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onStatus(int code, String message) {
        Programme programme = null;
        if (message != null) {
            try {
                PlaybackInfo playbackInfo = new Gson().fromJson(message, PlaybackInfo.class);
                if (playbackInfo != null && playbackInfo.getMediaSources() != null && !playbackInfo.getMediaSources().isEmpty()) {
                    programme = new Programme(((MediaSource) playbackInfo.getMediaSources().get(0)).getLiveStreamId(), ((MediaSource) playbackInfo.getMediaSources().get(0)).getPath());
                }
            } catch (Exception e) {
                Log.e("gi.a", "Unhandled exception when parsing stream details", e);
            }
        }
        this.callback.onResult(programme);
    }
}
