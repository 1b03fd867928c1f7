package app.settings2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.FrameLayout;

/**
 * When a multiview layout animation ends, sets the target size and margins on the view. A
 * MATCH_PARENT (-1) size, which the animation ran towards the parent's size, is restored as -1.
 */
public final class LayoutRestoreListener extends AnimatorListenerAdapter {
    public final View view;
    public final int width;
    public final int height;
    public final int marginStart;
    public final int topMargin;

    public LayoutRestoreListener(View view, int width, int height, int marginStart, int topMargin) {
        this.view = view;
        this.width = width;
        this.height = height;
        this.marginStart = marginStart;
        this.topMargin = topMargin;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        params.setMarginStart(marginStart);
        params.topMargin = topMargin;
        view.setLayoutParams(params);
    }
}
