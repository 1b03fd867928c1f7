/*
 * Sets the layout params' width to each animated Integer value and applies the params to the view
 * again, resizing it every frame. The animator must produce Integer values.
 */
package app.settings2;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

public final class WidthAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final FrameLayout.LayoutParams params;
    public final View view;

    public WidthAnimatorListener(FrameLayout.LayoutParams layoutParams, View view) {
        this.params = layoutParams;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.params.width = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        this.view.setLayoutParams(this.params);
    }
}
