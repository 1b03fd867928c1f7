package app.settings2;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Sets the view's top margin to each animated value; the animator must produce Integer values, or
 * the cast fails.
 */
public final class TopMarginUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final FrameLayout.LayoutParams params;
    public final View view;

    public TopMarginUpdater(FrameLayout.LayoutParams layoutParams, View view) {
        this.params = layoutParams;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.params.topMargin = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        this.view.setLayoutParams(this.params);
    }
}
