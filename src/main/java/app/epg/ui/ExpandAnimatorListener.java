/*
 * When the animation ends, clears the controller's detailsAnimator reference and, if previews are
 * enabled, schedules a preview of the view in mode 0. The preview therefore waits for the
 * animation, whereas CollapseAnimatorListener schedules at start.
 */
package app.epg.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import se.quanotec.sparkle.epg.EpgController;

public final class ExpandAnimatorListener extends AnimatorListenerAdapter {
   public final EpgController epg;
   public final View view;

   public ExpandAnimatorListener(EpgController epg, View view) {
      this.epg = epg;
      this.view = view;
   }

   @Override
   public final void onAnimationEnd(Animator animation) {
      this.epg.detailsAnimator = null;
      if (this.epg.settings.isPreviewEnabled()) {
         this.epg.schedulePreview(this.view, 0);
      }

   }
}
