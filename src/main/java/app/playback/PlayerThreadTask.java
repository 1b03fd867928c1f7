package app.playback;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Kind 3 of the merged class app.calrarex.TaskRunnable (the player-thread task setPlaybackSpeed
 * posts). On the player's application thread it sends the player's frame metadata target a
 * "video frame metadata listener" message (Renderer type 7) with no listener.
 */
public final class PlayerThreadTask implements Runnable {
    public final LivePlayer target;

    public PlayerThreadTask(LivePlayer target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ExoPlayer exoPlayer = target.player;
        exoPlayer.setVideoFrameMetadataListener(null);
    }
}
