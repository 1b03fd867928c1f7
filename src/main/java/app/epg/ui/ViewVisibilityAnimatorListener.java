/*
 * Keeps the view GONE while the animation runs and makes it VISIBLE at the end. Unlike
 * FadeInAnimatorListener, it leaves alpha untouched.
 */
package app.epg.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class ViewVisibilityAnimatorListener extends AnimatorListenerAdapter {
   public final View view;

   public ViewVisibilityAnimatorListener(View view) {
      this.view = view;
   }

   @Override
   public final void onAnimationStart(Animator animation) {
      this.view.setVisibility(8);
   }

   @Override
   public final void onAnimationEnd(Animator animation) {
      // Android also calls this after a cancel, so the view is shown even when the animation stops
      // early.
      this.view.setVisibility(0);
   }

}
