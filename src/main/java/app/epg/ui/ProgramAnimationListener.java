/*
 * Shows the program view's shimmer overlay while an animation runs: VISIBLE (0) at start and
 * INVISIBLE (4) at end, with repeats ignored. The shimmer view is used without a null check, so it
 * must exist whenever this listener fires.
 */
package app.epg.ui;

import android.view.animation.Animation;

import se.quanotec.sparkle.epg.ProgramItemView;

public final class ProgramAnimationListener implements Animation.AnimationListener {
    public final ProgramItemView programView;

    public ProgramAnimationListener(ProgramItemView programItemView) {
        this.programView = programItemView;
    }

    @Override  // android.view.animation.Animation.AnimationListener
    public final void onAnimationEnd(Animation animation) {
        this.programView.shimmer.setVisibility(4);
    }

    @Override  // android.view.animation.Animation.AnimationListener
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override  // android.view.animation.Animation.AnimationListener
    public final void onAnimationStart(Animation animation) {
        this.programView.shimmer.setVisibility(0);
    }
}
