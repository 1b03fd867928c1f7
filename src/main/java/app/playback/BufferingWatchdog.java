package app.playback;

import android.net.Uri;

import androidx.media3.common.PlaybackException;

import java.util.Objects;

/**
 * Kind 1 of the merged task class LivePlayer posts as TaskRunnable(target, 1, uri): the buffering
 * watchdog. It runs only if buffering lasted retryDelayMs with no other state in between (every
 * state change removes it). If the same stream is still buffering, the stall is handed to
 * onPlayerError as a network timeout, so the retune ladder (or the error report) takes over.
 */
public final class BufferingWatchdog implements Runnable {
    public final LivePlayer player;
    public final Uri uri;

    public BufferingWatchdog(LivePlayer player, Uri uri) {
        this.player = player;
        this.uri = uri;
    }

    @Override
    public final void run() {
        LivePlayer livePlayer = this.player;
        if (livePlayer.stopping || livePlayer.released2 || !Objects.equals(livePlayer.uri, uri)
                || livePlayer.player.getPlaybackState() != 2) {
            return;
        }
        livePlayer.onPlayerError(new PlaybackException("Buffering timeout", null,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT));
    }
}
