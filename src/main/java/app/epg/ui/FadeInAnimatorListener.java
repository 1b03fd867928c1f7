/*
 * Keeps the view GONE while the animation runs. At the end it makes the view VISIBLE but fully
 * transparent, so any fade-in comes from a later alpha change.
 */
package app.epg.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class FadeInAnimatorListener extends AnimatorListenerAdapter {
   public final View view;

   public FadeInAnimatorListener(View view) {
      this.view = view;
   }

   @Override
   public final void onAnimationStart(Animator animation) {
      this.view.setVisibility(8);
   }

   @Override
   public final void onAnimationEnd(Animator animation) {
      this.view.setVisibility(0);
      // Alpha 0 keeps the now visible view unseen until its alpha is raised.
      this.view.setAlpha(0.0F);
   }
}
