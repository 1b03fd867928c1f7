/*
 * One-shot global layout listener that, once the recording activity's root view is laid out,
 * refreshes the activity's fragments, then registers the activity as a program listener and
 * registers the repository's observers.
 */
package app.dvr;

import android.view.View;
import android.view.ViewTreeObserver;

import se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity;

public final class RecordingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final RecordingActivity activity;
    public final View rootView;

    public RecordingLayoutListener(RecordingActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public final void onGlobalLayout() {
        // Removed first so this setup, including both registrations, runs once and not on every
        // layout pass.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int i = RecordingActivity.DEFAULT_TYPE;
        RecordingActivity a = activity;
        a.refreshFragments();
        a.repository.addProgramListener(a);
        a.repository.registerObservers();
    }
}
