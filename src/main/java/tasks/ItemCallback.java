package tasks;

import app.epg2.ResultCallback;

/**
 * Runs the job chosen by kind on a worker thread. Kind 1 answers a Plex movie-details request:
 * the movie list already carries every detail and the key names no server, so the callback gets
 * null (no further details).
 */
public final class ItemCallback implements Runnable {
    public final ResultCallback callback;
    public final int kind;
    public final Object argument;

    public ItemCallback(ResultCallback callback, int kind, Object argument) {
        this.callback = callback;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                this.callback.onResult(null);
        }
    }
}
