package app.settings2;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Sets the view's start margin to each animated value; the animator must produce Integer values, or
 * the cast fails.
 */
public final class MarginStartUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final FrameLayout.LayoutParams params;
    public final View view;

    public MarginStartUpdater(FrameLayout.LayoutParams layoutParams, View view) {
        this.params = layoutParams;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.params.setMarginStart(((Integer) valueAnimator.getAnimatedValue()).intValue());
        this.view.setLayoutParams(this.params);
    }
}
