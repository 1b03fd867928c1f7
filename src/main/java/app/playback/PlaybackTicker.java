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

public class PlaybackTicker extends d1.e_2 {
    public boolean scheduled;
    public boolean started;
    public final PlaybackController player;
    public d1.f_2 source;
    public final Handler handler = new Handler();
    public final TickerTask tickRunnable = new TickerTask(this);
    public final PlaybackListener playerListener = new PlaybackListener();
    public long offsetMs = 0;

    @Override // d1.e_2
    public final boolean e() {
        // Not ready while player state is 1, or while a source is set and no surface exists. With
        // no source, a missing surface does not block readiness.
        return (((LivePlayer) this.player).player.h() == 1 || (this.source != null && !this.surfaceReady)) ? false : true;
    }

    @Override // d1.e_2
    public final void i(long position) {
        // Clamps the target into [getEarliestPosition(), now]. With now 1,000,000 and earliest
        // 940,000, 2,000,000 becomes 1,000,000 and 900,000 becomes 940,000. If earliest is later
        // than now, earliest wins.
        long target = Math.min(position, System.currentTimeMillis());
        PlaybackController player = this.player;
        long clamped = Math.max(target, player.getEarliestPosition());
        // Playback is stopped with 2 before the seek and restarted by g() after it.
        stopPlayback(2);
        player.seekTo(clamped);
        g();
        a.updatePosition(this);
    }

    public long getSeekOffset() {
        return -1L;
    }

    public PlaybackTicker(PlaybackController playerController) {
        this.player = playerController;
    }

    @Override // d1.e_2
    public long a() {
        long duration = this.player.getDuration();
        // Long.MIN_VALUE + 1 is the media3 unset-time marker; an unknown duration is reported as
        // 0.
        if (duration == -9223372036854775807L) {
            return 0L;
        }
        return duration;
    }

    @Override // d1.e_2
    public long b() {
        // Reports -1 in state 1. Otherwise reports the live position plus offsetMs, which every A
        // callback resets to 0.
        if (((LivePlayer) this.player).player.h() == 1) {
            return -1L;
        }
        return this.player.getLivePosition() + this.offsetMs;
    }

    @Override // d1.e_2
    public long c() {
        long savedPosition = this.player.getSavedPosition();
        // The same unset marker maps to -1.
        if (savedPosition == -9223372036854775807L) {
            return -1L;
        }
        return savedPosition;
    }

    @Override // d1.e_2
    public final boolean d() {
        int state = ((LivePlayer) this.player).player.h();
        // Playing only when started is set and the state is neither 1 nor 4.
        return (state == 1 || state == 4 || !this.started) ? false : true;
    }

    @Override // d1.e_2
    public void g() {
        // No-op while d() is true, so repeated calls queue no extra delimiter.
        if (d()) {
            return;
        }
        this.player.queueDelimiter();
        this.started = true;
        a.notifyListeners();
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
        int state = ((LivePlayer) this.player).player.h();
        PlaybackProgressListener listener = a;
        updateReadyState(listener);
        listener.notifyListeners();
        PlaybackControlGlue glue = listener.owner;
        boolean buffering = state == 2;
        glue.buffering = buffering;
        d1.d_2.b_2 stateListener = glue.stateListener;
        if (stateListener != null) {
            stateListener.a(buffering);
        }
        // playback ended: notify every registered callback
        if (state == 4) {
            // The callbacks are copied first, so a callback may change playerCallbacks during the
            // loop without a ConcurrentModificationException.
            ArrayList list = glue.playerCallbacks == null ? null : new ArrayList<>(glue.playerCallbacks);
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ((d1.c_2.a_2) list.get(i)).a();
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

    public void stopPlayback(int i) {
        // Acts only while d() is true, mirroring g().
        if (d()) {
            this.player.queueState(i);
            this.started = false;
            a.notifyListeners();
        }
    }

    public final void updateReadyState(d1.e_2.a_2 callback) {
        boolean ready = e();
        // Listeners hear only of a change in e(). wasReady starts false, so the first ready result
        // does notify.
        if (this.wasReady != ready) {
            this.wasReady = ready;
            PlaybackProgressListener listener = (PlaybackProgressListener) callback;
            listener.updateDuration(this);
            PlaybackControlGlue glue = listener.owner;
            ArrayList list = glue.playerCallbacks == null ? null : new ArrayList<>(glue.playerCallbacks);
            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ((d1.c_2.a_2) list.get(i)).b(glue);
                }
            }
        }
    }

    public boolean surfaceReady;
    public boolean wasReady;
    public int videoWidth;
    public int videoHeight;

    public final class PlaybackListener implements n1.u_2.b_2, SurfaceHolder.Callback {
        @Override // n1.u_2.b_2
        public final void A(int i, n1.u_2.c_2 oldPosition, n1.u_2.c_2 newPosition) {
            PlaybackProgressListener listener = a;
            PlaybackTicker ticker = PlaybackTicker.this;
            listener.updateDuration(ticker);
            listener.updatePosition(ticker);
            listener.updateBufferedProgress(ticker);
            ticker.offsetMs = 0L;
        }

        @Override // n1.u_2.b_2
        public final void C(boolean z) {
        }

        @Override // n1.u_2.b_2
        public final void E(int i, boolean z) {
        }

        @Override // n1.u_2.b_2
        public final void F(float f) {
        }

        @Override // n1.u_2.b_2
        public final void J(int i) {
            PlaybackTicker.this.updateRenderState();
        }

        @Override // n1.u_2.b_2
        public final void K(n1.o_2 mediaItem, int i) {
        }

        @Override // n1.u_2.b_2
        public final void O(n1.a0_2 value) {
        }

        @Override // n1.u_2.b_2
        public final void Q(n1.r_2 value) {
        }

        @Override // n1.u_2.b_2
        public final void T(int i) {
            PlaybackProgressListener listener = a;
            PlaybackTicker ticker = PlaybackTicker.this;
            listener.updateDuration(ticker);
            listener.updatePosition(ticker);
            listener.updateBufferedProgress(ticker);
        }

        @Override // n1.u_2.b_2
        public final void U() {
        }

        @Override // n1.u_2.b_2
        public final void V() {
        }

        @Override // n1.u_2.b_2
        public final void W(List list) {
        }

        @Override // n1.u_2.b_2
        public final void X(int i, boolean z) {
        }

        @Override // n1.u_2.b_2
        public final void Y(n1.t_2 value) {
        }

        @Override // n1.u_2.b_2
        public final void Z(n1.q_2 value) {
        }

        @Override // n1.u_2.b_2
        public final void a0(PlaybackException playbackException) {
        }

        @Override // n1.u_2.b_2
        public final void b(n1.e0_2 videoSize) {
            int width = videoSize.a;
            int height = videoSize.b;
            // The width is multiplied by videoSize.c and rounded, e.g. 720 × 1.5 = 1080. An
            // unchanged size returns early.
            int scaledWidth = Math.round(width * videoSize.c);
            PlaybackTicker ticker = PlaybackTicker.this;
            if (scaledWidth == ticker.videoWidth && height == ticker.videoHeight) {
                return;
            }
            ticker.videoWidth = scaledWidth;
            ticker.videoHeight = height;
            PlaybackControlGlue glue = ticker.a.owner;
            glue.mVideoWidth = scaledWidth;
            glue.mVideoHeight = height;
            d1.d_2.b_2 stateListener = glue.stateListener;
            if (stateListener == null) {
                return;
            }
            PlaybackFragment fragment = stateListener.this$0.fragment;
            // A zero or negative size still updates the glue but skips the layout animation.
            if (scaledWidth <= 0 || height <= 0) {
                return;
            }
            TransitionManager.beginDelayedTransition((ViewGroup) fragment.videoView.getParent(), new ChangeBounds().addTarget(fragment.videoView).setDuration(250L));
            fragment.updateVideoLayout();
        }

        @Override // n1.u_2.b_2
        public final void d(int i) {
        }

        @Override // n1.u_2.b_2
        public final void f(boolean z) {
        }

        @Override // n1.u_2.b_2
        public final void f0(int i, int i2) {
        }

        @Override // n1.u_2.b_2
        public final void g0(n1.z_2 value) {
        }

        @Override // n1.u_2.b_2
        public final void j0(n1.u_2.a_2 commands) {
        }

        @Override // n1.u_2.b_2
        public final void l0(p1.b_2 value) {
        }

        @Override // n1.u_2.b_2
        public final void m0(boolean z) {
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
            ticker.updateReadyState(ticker.a);
        }

        @Override // n1.u_2.b_2
        public final void u(PlaybackException playbackException) {
        }

        @Override // android.view.SurfaceHolder.Callback
        public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            Surface surface = surfaceHolder.getSurface();
            PlaybackTicker ticker = PlaybackTicker.this;
            // A null surface leaves surfaceReady false, which keeps e() false while a source is
            // set.
            ticker.surfaceReady = surface != null;
            ticker.player.setSurface(surface);
            ticker.updateReadyState(ticker.a);
        }

        @Override // n1.u_2.b_2
        public final void z(int i) {
        }
    }
}
