/*
 * Tells a guided step fragment that one of its button actions has changed. The button's position
 * is found from the entry's id only when the runnable runs, and is then passed to
 * notifyButtonActionChanged so that button's view is updated.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

/**
 * Refreshes the edited entry's button on the fragment of a finished WebLocationValidateTask.
 */
public final class PathSelectorFileRunnable implements Runnable {
    public final GuidedStepSupportFragment fragment;
    public final GuidedAction entry;

    public PathSelectorFileRunnable(GuidedStepSupportFragment fragment, GuidedAction entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GuidedStepSupportFragment fragment = this.fragment;
        fragment.notifyButtonActionChanged(fragment.findButtonActionPositionById(this.entry.getId()));
    }
}
