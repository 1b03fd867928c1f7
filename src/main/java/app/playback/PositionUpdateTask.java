package app.playback;

import app.requests.SeekRequest;

// Publishes the live position shifted by tickIndex * 500 ms
public final class PositionUpdateTask implements Runnable {

    public final PlaybackController player;
    public final long tickIndex;

    public PositionUpdateTask(PlaybackController player, long tickIndex) {
        this.player = player;
        this.tickIndex = tickIndex;
    }

    @Override
    public void run() {
        // The lock is on this task, not on player.
        synchronized (this) {
            // Queue the shifted position as a command
            player.commandQueue.add(new SeekRequest(1, player.getLivePosition() + (500L * tickIndex)));
        }

        // We also update the player listener
        PlaybackController.PlayerListener listener = player.listener;
        if (listener != null)
            listener.onPositionChanged(player.getLivePosition() + (500L * tickIndex));

        synchronized (this) {
            // Reschedule seek if needed
            if (player.seekHandler != null) {
                player.seekHandler = null;
                player.scheduleSeek(tickIndex);
            }
        }
    }
}
