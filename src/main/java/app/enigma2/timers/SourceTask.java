package app.enigma2.timers;

import app.epg2.ResultCallback;

/**
 * Runs on a worker thread: kind 0 loads the source's timers and hands them to the callback.
 */
public final class SourceTask implements Runnable {
    public final Enigma2Source source;
    public final int kind;
    public final ResultCallback callback;

    public SourceTask(Enigma2Source source, int kind, ResultCallback callback) {
        this.source = source;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                this.callback.onResult(this.source.getProgramsList());
        }
    }
}
