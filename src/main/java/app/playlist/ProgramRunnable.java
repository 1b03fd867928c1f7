/*
 * Holds a fixed int result and delivers it to a SyncResultCallback on whatever thread runs this
 * Runnable.
 */
package app.playlist;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

public final class ProgramRunnable implements Runnable {
    public final SyncResultCallback target;
    public final int code;

    public ProgramRunnable(SyncResultCallback target, int code) {
        this.target = target;
        this.code = code;
    }

    @Override
    public final void run() {
        target.onResult(code);
    }
}
