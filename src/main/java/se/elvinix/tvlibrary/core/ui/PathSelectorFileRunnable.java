package se.elvinix.tvlibrary.core.ui;

/**
 * Refreshes the edited entry on the fragment held by a WebLocationValidateTask. It passes the
 * entry's a value to I1 and the result to N1.
 */
public final class PathSelectorFileRunnable implements Runnable {
    public final PathSelectorActivity.WebLocationEditFragment.WebLocationValidateTask item;

    public PathSelectorFileRunnable(PathSelectorActivity.WebLocationEditFragment.WebLocationValidateTask webLocationValidateTask) {
        this.item = webLocationValidateTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PathSelectorActivity.WebLocationEditFragment.WebLocationValidateTask webLocationValidateTask = this.item;
        androidx.leanback.app.g_2 fragment = webLocationValidateTask.fragment;
        fragment.N1(fragment.I1(webLocationValidateTask.entry.a));
    }
}
