/*
 * Wraps a call to MainActivity.startSync with a fixed code so the call can be posted and run
 * later.
 */
package app.epg;

import se.quanotec.sparkle.MainActivity;

public final class RunOnMainThread implements Runnable {
    public final MainActivity activity;
    public final int code;

    public RunOnMainThread(MainActivity mainActivity, int i) {
        this.activity = mainActivity;
        this.code = i;
    }

    @Override
    public final void run() {
        this.activity.startSync(this.code);
    }
}
