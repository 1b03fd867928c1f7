package app.playback;

import android.os.Handler;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import androidx.media3.common.PlaybackException;

import app.ui.PlaybackFragment;

import java.util.ArrayList;
import java.util.List;

public class PlaybackTicker extends androidx.leanback.media.PlayerAdapter {
    public boolean scheduled;
    public boolean started;
    public final PlaybackController player;
    public Object source;
    public final Handler handler = new Handler();
    public final TickerTask tickRunnable = new TickerTask(this);
    public final PlaybackListener playerListener = new PlaybackListener();
    public long offsetMs = 0;

    @Override // PlayerAdapter
    public final boolean isPrepared() {
        // Not ready while player state is 1, or while a source is set and no surface exists. With
        // no source, a missing surface does not block readiness.
        return (((LivePlayer) this.player).player.getPlaybackState() == 1 || (this.source != null && !this.surfaceReady)) ? false : true;
    }

    @Override // PlayerAdapter
    public final void seekTo(long position) {
        // Clamps the target into [getStartPosition(), now]. With now 1,000,000 and earliest
        // 940,000, 2,000,000 becomes 1,000,000 and 900,000 becomes 940,000. If earliest is later
        // than now, earliest wins.
        long target = Math.min(position, System.currentTimeMillis());
        PlaybackController player = this.player;
        long clamped = Math.max(target, player.getStartPosition());
        // Playback is stopped with 2 before the seek and restarted by play() after it.
        stopPlayback(2);
        player.queueSeek(clamped);
        play();
        getCallback().onCurrentPositionChanged(this);
    }

    public long getSeekOffset() {
        return -1L;
    }

    public PlaybackTicker(PlaybackController playerController) {
        this.player = playerController;
    }

    @Override // PlayerAdapter
    public long getBufferedPosition() {
        long duration = this.player.getDuration();
        // Long.MIN_VALUE + 1 is the media3 unset-time marker; an unknown duration is reported as
        // 0.
        if (duration == -9223372036854775807L) {
            return 0L;
        }
        return duration;
    }

    @Override // PlayerAdapter
    public long getCurrentPosition() {
        // Reports -1 in state 1. Otherwise reports the live position plus offsetMs, which every A
        // callback resets to 0.
        if (((LivePlayer) this.player).player.getPlaybackState() == 1) {
            return -1L;
        }
        return this.player.getLivePosition() + this.offsetMs;
    }

    @Override // PlayerAdapter
    public long getDuration() {
        long savedPosition = this.player.getSavedPosition();
        // The same unset marker maps to -1.
        if (savedPosition == -9223372036854775807L) {
            return -1L;
        }
        return savedPosition;
    }

    @Override // PlayerAdapter
    public final boolean isPlaying() {
        int state = ((LivePlayer) this.player).player.getPlaybackState();
        // Playing only when started is set and the state is neither 1 nor 4.
        return (state == 1 || state == 4 || !this.started) ? false : true;
    }

    @Override // PlayerAdapter
    public void play() {
        // No-op while isPlaying() is true, so repeated calls queue no extra delimiter.
        if (isPlaying()) {
            return;
        }
        this.player.queueDelimiter();
        this.started = true;
        getCallback().onPlayStateChanged(this);
    }

    /**
     * Live while no seek has moved playback away from the live edge.
     */
    public boolean isLive() {
        return getTimeSinceSeek() == -1L;
    }

    /**
     * Called when playback of the item has ended.
     */
    public void onPlaybackReset() {
    }

    public long getTimeSinceSeek() {
        // Returns -1 when clockValue is not positive; otherwise the wall-clock milliseconds since
        // it.
        long clock = this.player.clockValue;
        if (clock > 0) {
            return System.currentTimeMillis() - clock;
        }
        return -1L;
    }

    /**
     * State 2 sets buffering; state 4 calls a() on every registered callback.
     */
    public final void updateRenderState() {
        int state = ((LivePlayer) this.player).player.getPlaybackState();
        PlaybackProgressListener listener = (PlaybackProgressListener) getCallback();
        updateReadyState(listener);
        listener.onPlayStateChanged(this);
        PlaybackControlGlue glue = listener.owner;
        boolean buffering = state == 2;
        androidx.leanback.media.PlaybackGlueHost.PlayerCallback stateListener = glue.getHost() != null ? glue.getHost().getPlayerCallback() : null;
        if (stateListener != null) {
            stateListener.onBufferingStateChanged(buffering);
        }
        // playback ended: notify every registered callback
        if (state == 4) {
            onPlaybackReset();
            // The callbacks are copied first, so a callback may change playerCallbacks during the
            // loop without a ConcurrentModificationException.
            ArrayList list = glue.playerCallbacks() == null ? null : new ArrayList<>(glue.playerCallbacks());
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ((androidx.leanback.media.PlaybackGlue.PlayerCallback) list.get(i)).onPlayCompleted(glue);
                }
            }
        }
    }

    public long getTimeSinceStart() {
        long elapsedTime = this.player.getElapsedTime();
        if (elapsedTime > 0) {
            return System.currentTimeMillis() - elapsedTime;
        }
        return -1L;
    }

    @Override // PlayerAdapter
    public void pause() {
        stopPlayback(1);
    }

    public void stopPlayback(int i) {
        // Acts only while isPlaying() is true, mirroring play().
        if (isPlaying()) {
            this.player.queueState(i);
            this.started = false;
            getCallback().onPlayStateChanged(this);
        }
    }

    public final void updateReadyState(androidx.leanback.media.PlayerAdapter.Callback callback) {
        boolean ready = isPrepared();
        // Listeners hear only of a change in e(). wasReady starts false, so the first ready result
        // does notify.
        if (this.wasReady != ready) {
            this.wasReady = ready;
            PlaybackProgressListener listener = (PlaybackProgressListener) callback;
            listener.onDurationChanged(this);
            PlaybackControlGlue glue = listener.owner;
            ArrayList list = glue.playerCallbacks() == null ? null : new ArrayList<>(glue.playerCallbacks());
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ((androidx.leanback.media.PlaybackGlue.PlayerCallback) list.get(i)).onPreparedStateChanged(glue);
                }
            }
        }
    }

    public boolean surfaceReady;
    public boolean wasReady;
    public int videoWidth;
    public int videoHeight;

    public final class PlaybackListener implements androidx.media3.common.Player.Listener, SurfaceHolder.Callback {
        @Override // Player.Listener
        public final void onPositionDiscontinuity(androidx.media3.common.Player.PositionInfo oldPosition, androidx.media3.common.Player.PositionInfo newPosition, int i) {
            PlaybackProgressListener listener = (PlaybackProgressListener) getCallback();
            PlaybackTicker ticker = PlaybackTicker.this;
            listener.onDurationChanged(ticker);
            listener.onCurrentPositionChanged(ticker);
            listener.onBufferedPositionChanged(ticker);
            ticker.offsetMs = 0L;
        }

        @Override // Player.Listener
        public final void onPlaybackStateChanged(int i) {
            PlaybackTicker.this.updateRenderState();
        }

        @Override // Player.Listener
        public final void onTimelineChanged(androidx.media3.common.Timeline timeline, int i) {
            PlaybackProgressListener listener = (PlaybackProgressListener) getCallback();
            PlaybackTicker ticker = PlaybackTicker.this;
            listener.onDurationChanged(ticker);
            listener.onCurrentPositionChanged(ticker);
            listener.onBufferedPositionChanged(ticker);
        }

        @Override // Player.Listener
        public final void onVideoSizeChanged(androidx.media3.common.VideoSize videoSize) {
            int width = videoSize.width;
            int height = videoSize.height;
            // The width is multiplied by videoSize.pixelWidthHeightRatio and rounded, e.g. 720 × 1.5 = 1080. An
            // unchanged size returns early.
            int scaledWidth = Math.round(width * videoSize.pixelWidthHeightRatio);
            PlaybackTicker ticker = PlaybackTicker.this;
            if (scaledWidth == ticker.videoWidth && height == ticker.videoHeight) {
                return;
            }
            ticker.videoWidth = scaledWidth;
            ticker.videoHeight = height;
            PlaybackControlGlue glue = ((PlaybackProgressListener) ticker.getCallback()).owner;
            if (!(glue instanceof PlaybackFragment.PlaybackControls)) {
                return;
            }
            PlaybackFragment fragment = ((PlaybackFragment.PlaybackControls) glue).fragment;
            // A zero or negative size still updates the glue but skips the layout animation.
            if (scaledWidth <= 0 || height <= 0) {
                return;
            }
            TransitionManager.beginDelayedTransition((ViewGroup) fragment.videoView.getParent(), new ChangeBounds().addTarget(fragment.videoView).setDuration(250L));
            fragment.updateVideoLayout();
        }

        @Override // android.view.SurfaceHolder.Callback
        public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override // android.view.SurfaceHolder.Callback
        public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            PlaybackTicker ticker = PlaybackTicker.this;
            ticker.surfaceReady = false;
            // The surface is cleared before readiness is recomputed, so e() sees surfaceReady as
            // false.
            ticker.player.setSurface(null);
            ticker.updateReadyState(ticker.getCallback());
        }

        @Override // android.view.SurfaceHolder.Callback
        public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            Surface surface = surfaceHolder.getSurface();
            PlaybackTicker ticker = PlaybackTicker.this;
            // A null surface leaves surfaceReady false, which keeps e() false while a source is
            // set.
            ticker.surfaceReady = surface != null;
            ticker.player.setSurface(surface);
            ticker.updateReadyState(ticker.getCallback());
        }

    }
}
