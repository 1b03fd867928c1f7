/*
 * One-shot global layout listener that, once the program activity's root view is laid out, passes
 * the activity's current program to the background fragment and the details fragment. Each
 * fragment is looked up by tag and skipped if absent.
 */
package app.dvr;

import android.view.View;
import android.view.ViewTreeObserver;

import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity;

public final class ProgramLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ProgramActivity activity;
    public final View rootView;

    public ProgramLayoutListener(ProgramActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public final void onGlobalLayout() {
        // Unregistered first, so later layout passes do not push the program into the fragments
        // again.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int i = ProgramActivity.DEFAULT_FLAG;
        ProgramActivity a = activity;

        DvrActivity.BackgroundFragment bf = (DvrActivity.BackgroundFragment) a.getSupportFragmentManager().findFragmentByTag("background_fragment");
        if (bf != null) {
            bf.updateBackground(a.program);
        }

        ProgramActivity.ProgramDetailsFragment df = (ProgramActivity.ProgramDetailsFragment) a.getSupportFragmentManager().findFragmentByTag("details_fragment");
        if (df != null) {
            df.updateDetails(a.program);
        }
    }
}
