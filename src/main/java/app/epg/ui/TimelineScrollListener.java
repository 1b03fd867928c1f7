/*
 * On every scroll of the timeline, moves the time indicator and scrolls each program row in the
 * guide by the same horizontal distance. Vertical movement is ignored.
 */
package app.epg.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.EpgController;

public final class TimelineScrollListener extends RecyclerView.OnScrollListener {
   public final EpgController epg;

   public TimelineScrollListener(EpgController epg) {
      this.epg = epg;
   }

   @Override
   public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      EpgController.updateIndicatorPosition(this.epg);
      ViewGroup epgRow = this.epg.epg;
      int childCount = epgRow.getChildCount();

      // keep every program row in step with the timeline
      for(int i = 0; i < childCount; ++i) {
         try {
            // A child without a programs_row view yields null here. The exception is swallowed so
            // the remaining rows still scroll.
            View row = epgRow.getChildAt(i).findViewById(R.id.programs_row);
            row.scrollBy(dx, 0);
         } catch (Exception ignored) {
         }
      }

   }
}
