/*
 * Worker-thread half of starting timeshift, launched by LivePlayer.tune with the tune arguments.
 * It creates the TimeshiftBuffer off the player thread, then always posts TimeshiftOpener to the
 * player's looper, which decides from clockSource whether to use the buffer.
 */
package app.playback;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.media3.exoplayer.drm.DrmSessionManager;

import java.io.IOException;

public final class TimeshiftStarter implements Runnable {
    public final LivePlayer livePlayer;
    public final Uri uri;
    public final DrmSessionManager drmManager;
    public final Integer streamType;
    /**
     * The firstPlay flag from tune; passed to restartPlayback, so true starts at the default
     * position.
     */
    public final boolean restart;
    public final PlaybackController.StateCallback callback;

    public TimeshiftStarter(LivePlayer livePlayer, Uri uri, DrmSessionManager drmManager, Integer streamType, boolean restart,
            PlaybackController.StateCallback stateCallback) {
        this.livePlayer = livePlayer;
        this.uri = uri;
        this.drmManager = drmManager;
        this.streamType = streamType;
        this.restart = restart;
        this.callback = stateCallback;
    }

    @Override
    public final void run() {
        LivePlayer livePlayer = this.livePlayer;
        try {
            livePlayer.clockSource = new TimeshiftBuffer(livePlayer.context, livePlayer.mediaClient);
        } catch (IOException e) {
            Log.e("th.a1", "Error while creating timeshift buffer", e);
            livePlayer.showTimeshiftError(e);
            // A failed constructor leaves clockSource as it was, so closing here also clears any
            // older buffer and TimeshiftOpener falls back to direct playback.
            livePlayer.closeTimeshift();
            PlaybackController.PlayerListener listener = livePlayer.listener;
            if (listener != null) {
                listener.onStatusChanged(256);
            }
        }
        new Handler(livePlayer.player.getApplicationLooper()).post(new TimeshiftOpener(this));
    }
}
