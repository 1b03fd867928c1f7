/*
 * Behaves like HeightAnimatorUpdateListener. For an animation from 0 to 200, the view becomes
 * visible on its first nonzero frame and grows until it is 200 high.
 */
package app.epg.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public final class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
   public final View view;

   public HeightUpdateListener(View view) {
      this.view = view;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      int value = (Integer)animator.getAnimatedValue();
      // A value of 0 is never written into the params, so the last nonzero height stays in place
      // while the view is hidden.
      if (value == 0) {
         if (this.view.getVisibility() != 8) {
            this.view.setVisibility(8);
         }
      } else {
         if (this.view.getVisibility() != 0) {
            this.view.setVisibility(0);
         }

         ViewGroup.LayoutParams params = this.view.getLayoutParams();
         if (value != params.height) {
            params.height = value;
            this.view.setLayoutParams(params);
         }
      }

   }
}
