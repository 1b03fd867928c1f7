/*
 * A RecyclerView adapter for the guide's time ruler, with one half-hour slot per item whose time
 * is position × 30 minutes after startTime. startTime and endTime are set from outside, as
 * MixedTaskRunnable does. Every item is half an hour wide in pixels, matching the program rows'
 * scale. Today's slots show only the time; other slots show weekday plus date and time. A new text
 * scale is applied when holders are created or bound.
 */
package app.epg.ui;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.epg.ProgramGuideManager;
import app.settings2.DeviceUtils;

import java.util.Arrays;

import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.EpgController;
import android.text.TextUtils;

public final class TimelineAdapter extends RecyclerView.Adapter {
   public long lastUpdate;
   public long visibleEnd;
   /**
    * When true, every bound slot is relabelled, whatever visibleEnd holds.
    */
   public boolean forceRebind;
   /**
    * The scale last applied to the labels, null before the first one. All holders share it, so the
    * first holder that notices a new scale updates it.
    */
   public Float textScale;
   public long startTime;
   public long endTime;
   public long scrollTime;
   /**
    * Built with the no-argument Handler constructor, so it uses the looper of the thread that
    * creates the adapter.
    */
   public final Handler handler = new Handler();
   public final EpgController epg;
   public final ProgramGuideManager source;

   public TimelineAdapter(EpgController epg, ProgramGuideManager source) {
      this.epg = epg;
      this.source = source;
      this.setHasStableIds(true);
   }

   // one item per half hour of the range
   @Override
   public final int getItemCount() {
      // Gives 0 while either bound is not positive. For example, a one-day range gives 86400000 /
      // 1800000 = 48 items, and integer division drops any partial slot.
      return this.startTime > 0L && this.endTime > 0L ? (int)((this.endTime - this.startTime) / 1800000L) : 0;
   }

   @Override
   public final long getItemId(int position) {
      return (long)position;
   }

   @Override
   public final int getItemViewType(int position) {
      return R.layout.epg_timeline_item;
   }

   public final class TimelineViewHolder extends RecyclerView.ViewHolder {
      public final TextView timeLabel;

      public TimelineViewHolder(View view) {
         super(view);
         this.timeLabel = (TextView)view.findViewById(R.id.timestamp);
         this.refreshTextSize();
         // The cast needs RecyclerView layout params, which the inflation with parent and
         // attachToRoot false supplies.
         ViewGroup.MarginLayoutParams layout = (RecyclerView.LayoutParams)view.getLayoutParams();
         layout.width = EpgController.millisToPixels(1800000L);
         view.setLayoutParams(layout);
      }

      public final void refreshTextSize() {
         // Boxing the current scale and comparing with equals means a null textScale always counts
         // as a change.
         if (!Float.valueOf(TimelineAdapter.this.epg.settings.getTextScale()).equals(TimelineAdapter.this.textScale)) {
            // Rescales the label using safeDivide of the old and new scale, then stores the new
            // scale for later comparisons.
            DeviceUtils.applyTextScale(DeviceUtils.safeDivide(TimelineAdapter.this.textScale, TimelineAdapter.this.epg.settings.getTextScale()), Arrays.asList(new View[]{this.timeLabel}));
            TimelineAdapter.this.textScale = TimelineAdapter.this.epg.settings.getTextScale();
         }

      }
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      TimelineViewHolder holder = (TimelineViewHolder)viewHolder;
      View itemView = holder.itemView;
      holder.refreshTextSize();
      // For example, position 3 with startTime at 08:00 gives 09:30.
      long timestamp = (long)position * 1800000L + this.startTime;
      // slots ending more than two hours before the visible end keep their label
      if (this.forceRebind || timestamp + 7200000L >= this.visibleEnd) {
         String dateText;
         // The slot's day of month is compared with today's to choose the short, time-only label.
         if (DeviceUtils.formatDayOfMonth(System.currentTimeMillis()).equals(DeviceUtils.formatDayOfMonth(timestamp))) {
            dateText = DeviceUtils.formatTime(itemView.getContext(), timestamp);
         } else {
            dateText = TextUtils.join(" ", new Object[]{DeviceUtils.formatWeekday(false, timestamp), DeviceUtils.formatDateTime(itemView.getContext(), timestamp)});
         }

         holder.timeLabel.setText(dateText);
      }

   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
      return new TimelineViewHolder(view);
   }
}
