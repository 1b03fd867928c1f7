package se.elvinix.tvlibrary.core.ui;

/**
 * Runs N1 with the position I1 returns for action id 103.
 */
public final class SetupCloseRunnable implements Runnable {
    public final SetupActivity.CompletionFragment fragment;

    public SetupCloseRunnable(SetupActivity.CompletionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.N1(fragment.I1(103));
    }
}
