/*
 * Waits for the timer screen's layout pass, then hands the activity's timer to its background and
 * details fragments and starts its data observers.
 */
package app.dvr;

import android.view.View;
import android.view.ViewTreeObserver;

import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.elvinix.tvlibrary.core.ui.dvr.TimerActivity;

public final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final TimerActivity activity;
    public final View rootView;

    public LayoutReadyListener(TimerActivity activity, View rootView) {
        super();
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public final void onGlobalLayout() {
        // Removing itself first makes this run once per registration, even though global layout
        // fires on every layout pass.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int syncFlag = TimerActivity.DEFAULT_SYNC_FLAG;
        DvrActivity.BackgroundFragment background = (DvrActivity.BackgroundFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("background_fragment");
        // A fragment missing under its tag is skipped, so a screen holding only one of them still
        // gets the timer.
        if (background != null) {
            background.setItem(activity.timer);
        }
        // The details fragment is cast to the timer variant, so this tag must hold one.
        DvrActivity.DetailsFragment details = (TimerActivity.TimerDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("details_fragment");
        if (details != null) {
            details.setItem(activity.timer);
        }
        // The activity is registered before registerObservers() runs, so it is listening when the
        // observers start.
        activity.dataManager.addTimerListener(activity);
        activity.dataManager.registerObservers();
    }
}
