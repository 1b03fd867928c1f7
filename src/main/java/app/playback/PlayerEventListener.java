package app.playback;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.source.BehindLiveWindowException;

import java.util.List;

public final class PlayerEventListener implements androidx.media3.common.Player.Listener {
    public final PlayerCacheController owner;
    public final PlayerCacheController.PlayerListener callback;

    public PlayerEventListener(PlayerCacheController owner, PlayerCacheController.PlayerListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void A(int value, androidx.media3.common.Player.PositionInfo first, androidx.media3.common.Player.PositionInfo second) {}

    @Override
    public final void C(boolean flag) {}

    @Override
    public final void E(int value, boolean flag) {}

    @Override
    public final void F(float value) {}

    @Override
    public final void J(int state) {
        // Every state change cancels the pending buffering check, so startPlayback runs only if
        // buffering lasts 10 s with no other change and owner.reading is false.
        owner.handler.removeCallbacksAndMessages(null);
        if (state == 3) { // ready
            // onFinished fires once, while owner.ready stays true.
            if (!owner.ready) {
                callback.onFinished();
                owner.ready = true;
            }
            owner.errorCount = 0;
        } else if (state == 2) { // buffering
            owner.handler.postDelayed(() -> {
                if (!owner.reading) owner.startPlayback();
            }, 10000L);
        } else if (state == 4 && !owner.closed) { // ended
            owner.stopPlayback();
        }
    }

    @Override
    public final void K(androidx.media3.common.MediaItem item, int value) {}

    @Override
    public final void O(n1.a0_2 tracks) {
        // Check for video
        boolean video = false;
        // Sets owner.liveStream when a video group has a track for which group.a(i) holds and
        // tracks.a(2) is true; this method never sets the flag back to false.
        com.google.common.collect.ImmutableList<n1.a0_2.a_2> trackGroups = tracks.a;
        for (int index = 0; index < trackGroups.size(); index++) {
            if (trackGroups.get(index).b.c == 2) { // video
                n1.a0_2.a_2 group = trackGroups.get(index);
                for (int i = 0; i < group.d.length; ++i)
                    if (group.a(i)) {
                        video = true;
                        break;
                    }
                // Leaves the outer loop at the first match.
                if (video) break;
            }
        }

        if (video && tracks.a(2))
            owner.liveStream = true;
    }

    @Override
    public final void Q(n1.r_2 value) {}

    @Override
    public final void T(int value) {}

    @Override
    public final void U() {}

    @Override
    public final void V() {}

    @Override
    public final void W(List list) {}

    @Override
    public final void X(int value, boolean flag) {}

    @Override
    public final void Y(androidx.media3.common.PlaybackParameters value) {}

    @Override
    public final void Z(n1.q_2 value) {}

    @Override
    public final void a0(PlaybackException error) {}

    @Override
    public final void b(androidx.media3.common.VideoSize value) {}

    @Override
    public final void d(int value) {}

    @Override
    public final void f(boolean flag) {}

    @Override
    public final void f0(int first, int second) {}

    @Override
    public final void g0(n1.z_2 value) {}

    @Override
    public final void j0(androidx.media3.common.Player.Commands value) {}

    @Override
    public final void l0(androidx.media3.common.text.CueGroup value) {}

    @Override
    public final void m0(boolean flag) {}

    @Override
    public final void u(PlaybackException error) {
        // A BehindLiveWindowException anywhere in the cause chain stops playback without touching
        // errorCount. The walk starts at the cause, so the error itself is not tested.
        Throwable t = error.getCause();
        while (t != null) {
            if (t instanceof BehindLiveWindowException) {
                owner.stopPlayback();
                return;
            }
            t = t.getCause();
        }

        // Retry up to three times before reporting the error
        if (owner.errorCount++ < 3) {
            // errorCount is post-incremented: counts 0, 1 and 2 stop playback, the fourth error
            // reaches onError, and reaching the ready state resets the count to 0.
            owner.stopPlayback();
        } else callback.onError(error);
    }

    @Override
    public final void z(int value) {}
}
