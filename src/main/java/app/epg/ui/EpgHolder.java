/*
 * Carries one EpgController so that DelayedTaskRunnable and MixedTaskRunnable can reach the guide.
 */
package app.epg.ui;

import se.quanotec.sparkle.epg.EpgController;

public final class EpgHolder {
   public final EpgController epg;

   public EpgHolder(EpgController epg) {
      this.epg = epg;
   }
}
