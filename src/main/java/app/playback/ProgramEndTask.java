package app.playback;

import app.catalog.provider.ContentItem;

/**
 * Runs when the catch-up program being played reaches its end: the player moves on as if seeked
 * to the program's end time, which opens the next catch-up program on the channel or returns to
 * the live stream when that time is now.
 */
public final class ProgramEndTask implements Runnable {
    public final LivePlayer player;
    public final ContentItem program;

    public ProgramEndTask(LivePlayer player, ContentItem program) {
        this.player = player;
        this.program = program;
    }

    @Override
    public final void run() {
        if (player.programEndHandler != null && program.endTime != null) {
            player.onProgress(2, program.endTime);
        }
    }
}
