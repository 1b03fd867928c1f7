/*
 * When the animation starts, schedules a preview of the view in mode 4 if previews are enabled.
 * When it ends, clears the controller's showAnimator reference.
 */
package app.epg.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import se.quanotec.sparkle.epg.EpgController;

public final class CollapseAnimatorListener extends AnimatorListenerAdapter {
   public final EpgController epg;
   public final View view;

   public CollapseAnimatorListener(EpgController epg, View view) {
      this.epg = epg;
      this.view = view;
   }

   @Override
   public final void onAnimationStart(Animator animation) {
      if (this.epg.settings.isPreviewEnabled()) {
         this.epg.schedulePreview(this.view, 4);
      }

   }

   @Override
   public final void onAnimationEnd(Animator animation) {
      // Android also calls this after a cancel, so the reference is cleared either way.
      this.epg.showAnimator = null;
   }

}
