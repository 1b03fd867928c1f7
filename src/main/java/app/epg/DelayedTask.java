/*
 * Runnable that performs one of two deferred actions chosen by type. Type 0 hides an
 * EpgPlaybackFragment's channel indicator at once. Any other type polls a LivePlayer while it is
 * neither released nor waiting to retune: a negative current position makes it seek to the
 * player's seek counter and increment that counter. Otherwise it reposts itself as type 1 after
 * 100 ms, so polling repeats until the position goes negative or a stop flag is set.
 */
package app.epg;

import android.os.Handler;

import app.playback.LivePlayer;

public final class DelayedTask implements Runnable {
    public final int type;
    public final Object target;
    public DelayedTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        int type = this.type;
        Object target = this.target;
        switch(type) {
            case 0:
                EpgPlaybackFragment fragment = (EpgPlaybackFragment) target;
                int defaultValue = EpgPlaybackFragment.DEFAULT_FLAGS;
                fragment.hideChannelIndicator(0L);
                return;
            default:
                LivePlayer player = (LivePlayer) target;
                androidx.media3.exoplayer.ExoPlayer player2 = player.player;
                if( !player.released2 && !player.needsRetune) {
                    if (player2.getCurrentPosition() < 0L) {
                        // The post-increment seeks to the counter's current value and leaves the
                        // next higher value for the following seek.
                        player2.seekTo(player.seekSequence++);
                        return;
                    }

                    Handler handler = player.seekHandler2;
                    // removeCallbacksAndMessages(null) drops every pending task on this handler,
                    // so each repost replaces the earlier poll instead of adding a second one.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new DelayedTask(1, player), 100L);
                    return;
                }
        }
    }
}
