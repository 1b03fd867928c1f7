/*
 * Applies an animated integer height to a view on every frame. A value of 0 sets the view GONE;
 * any other value makes it VISIBLE and writes that value into its layout height.
 */
package app.epg.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public final class HeightAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
   public final View view;

   public HeightAnimatorUpdateListener(View view) {
      this.view = view;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      // The animator must produce Integer values, as ValueAnimator.ofInt does. A float animator
      // would throw ClassCastException here.
      int value = (Integer)animator.getAnimatedValue();
      if (value == 0) {
         if (this.view.getVisibility() != 8) {
            this.view.setVisibility(8);
         }
      } else {
         if (this.view.getVisibility() != 0) {
            this.view.setVisibility(0);
         }

         ViewGroup.LayoutParams params = this.view.getLayoutParams();
         // Equal heights are skipped because setLayoutParams requests a fresh layout.
         if (value != params.height) {
            params.height = value;
            this.view.setLayoutParams(params);
         }
      }

   }
}
