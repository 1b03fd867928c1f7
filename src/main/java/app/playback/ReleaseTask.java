/*
 * Releases the DvrRecordingTask's PlayerCacheController and its ExoPlayer, and clears both
 * references, so running it again finds nothing to release.
 */
package app.playback;

public final class ReleaseTask implements Runnable {
    public final RecordingCallback owner;

    public ReleaseTask(
            final RecordingCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        DvrRecordingTask task = this.owner.task;
        if (task.callback != null) {
            task.callback.release();

            PlayerCacheController callback = task.callback;
            androidx.media3.exoplayer.ExoPlayer player = callback.player;
            // The player is released and set to null only when present, so a controller without a
            // player is still released and cleared.
            if (callback.player != null) {
                player.release();
                callback.player = null;
            }
            task.callback = null;
        }
    }
}
