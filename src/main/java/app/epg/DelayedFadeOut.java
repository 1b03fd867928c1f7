/*
 * Runnable that fades a group out over 500 ms and then leaves it GONE; it does nothing unless the
 * group is visible and has a parent.
 */
package app.epg;

import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

public final class DelayedFadeOut implements Runnable {
    private final ViewGroup group;

    public DelayedFadeOut(ViewGroup group) {
        this.group = group;
    }

    @Override
    public void run() {
        View view = group;
        if (view != null && view.getVisibility() == View.VISIBLE && view.getParent() != null) {
            Transition transition = new Fade();
            transition.setDuration(500);
            transition.addTarget(view);
            // The transition begins before the visibility change so it captures the visible start
            // state and animates the group away.
            TransitionManager.beginDelayedTransition((ViewGroup) view.getParent(), transition);
            view.setVisibility(View.GONE);
        }
    }
}
