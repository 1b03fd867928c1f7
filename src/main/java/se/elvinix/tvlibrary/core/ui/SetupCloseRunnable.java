/*
 * Asks the given SetupFinishedFragment, when run, to redraw its button action with id 103.
 */
package se.elvinix.tvlibrary.core.ui;

public final class SetupCloseRunnable implements Runnable {
    public final SetupActivity.SetupFinishedFragment fragment;

    public SetupCloseRunnable(SetupActivity.SetupFinishedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.notifyButtonActionChanged(fragment.findButtonActionPositionById(103));
    }
}
