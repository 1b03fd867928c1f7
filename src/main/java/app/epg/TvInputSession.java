/*
 * Base TV input session that plays through a LivePlayer it creates and listens to, turning player
 * status codes into video availability notices. The player lives from construction until
 * onRelease. After release, the volume, surface and release callbacks find no player and do
 * nothing. Tuning and the remaining session callbacks are left to subclasses.
 */
package app.epg;

import android.media.tv.TvInputService;
import android.view.Surface;

import androidx.media3.common.PlaybackException;

import java.util.ArrayList;

import app.playback.LivePlayer;
import app.playback.PlaybackController;
import se.elvinix.utils.LibUtils;

public abstract class TvInputSession extends TvInputService.Session implements PlaybackController.PlayerListener {

    public LivePlayer player;

    public TvInputSession(TvInputService tvInputService) {
        super(tvInputService);
        LivePlayer livePlayer = new LivePlayer(tvInputService);
        this.player = livePlayer;
        livePlayer.listener = this;
        LibUtils.getInstance().getClass();
        int valueC = LibUtils.getNativeValueC();
        LibUtils.getInstance().getClass();
        livePlayer.syncMode = valueC | LibUtils.getNativeValueA();
        PlaybackController.PlayerListener playerListener = livePlayer.listener;
        // The listener is this session, and 32 matches none of the codes handled in
        // onStatusChanged, so this call sends no notice.
        if (playerListener != null) {
            playerListener.onStatusChanged(32);
        }
    }

    @Override
    public final void onError(String str, int code, PlaybackException playbackException) {
    }

    @Override
    public final void onTracksChanged(ArrayList arrayList) {
    }

    @Override
    public final void onRelease() {
        LivePlayer livePlayer = this.player;
        if (livePlayer != null) {
            // The listener is detached before release so the player cannot call back into a
            // released session.
            livePlayer.listener = null;
            livePlayer.release();
            this.player = null;
        }
    }

    @Override
    public final void onSetCaptionEnabled(boolean enabled) {
    }

    @Override
    public final void onSetStreamVolume(float streamVolume) {
        LivePlayer livePlayer = this.player;
        if (livePlayer != null) {
            androidx.media3.exoplayer.ExoPlayer exoPlayer = livePlayer.player;
            // Volume is clamped to 0..1, so 1.5 becomes 1.0, and it is applied only when it
            // differs from the current value.
            float volume = androidx.media3.common.util.Util.constrainValue(streamVolume, 0.0F, 1.0F);
            if (exoPlayer.getVolume() != volume) {
                exoPlayer.setVolume(volume);
            }
        }
    }

    @Override
    public final boolean onSetSurface(Surface surface) {
        LivePlayer livePlayer = this.player;
        if (livePlayer != null) {
            livePlayer.setSurface(surface);
        }
        // Reports success even when no player remains.
        return true;
    }

    @Override
    public final void onStatusChanged(int state) {
        // Code 2 makes video available. Code 4 reports it unavailable with reason 3, the
        // platform's buffering reason, and code 8 with reason 0, unknown. Any other code is
        // ignored.
        if (state == 2) {
            notifyVideoAvailable();
        } else if (state == 4) {
            notifyVideoUnavailable(3);
        } else {
            if (state != 8) {
                return;
            }
            notifyVideoUnavailable(0);
        }
    }

    @Override
    public final void onPositionChanged(long position) {
    }
}
