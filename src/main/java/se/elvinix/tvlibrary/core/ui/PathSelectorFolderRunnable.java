package se.elvinix.tvlibrary.core.ui;

/**
 * Refreshes the edited entry on the fragment held by a NetworkLocationValidateTask. It passes the
 * entry's a value to I1 and the result to N1.
 */
public final class PathSelectorFolderRunnable implements Runnable {
    public final PathSelectorActivity.NetworkLocationEditFragment.NetworkLocationValidateTask item;

    public PathSelectorFolderRunnable(PathSelectorActivity.NetworkLocationEditFragment.NetworkLocationValidateTask networkLocationValidateTask) {
        this.item = networkLocationValidateTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PathSelectorActivity.NetworkLocationEditFragment.NetworkLocationValidateTask networkLocationValidateTask = this.item;
        androidx.leanback.app.g_2 fragment = networkLocationValidateTask.fragment;
        fragment.N1(fragment.I1(networkLocationValidateTask.entry.a));
    }
}
