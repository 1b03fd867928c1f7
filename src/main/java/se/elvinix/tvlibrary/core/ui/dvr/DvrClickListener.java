package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;

import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.r0;
import androidx.leanback.widget.z0_2;

import dvr.ScheduleRecordingItem;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;

/**
 * Opens the detail screen that matches the clicked item's type. Items of other types are ignored.
 */
public final class DvrClickListener implements r0 {
    public final DvrActivity.CategoryFragment.ItemsFragment fragment;

    public DvrClickListener(DvrActivity.CategoryFragment.ItemsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void q0(z0_2.a_2 itemViewHolder, Object item, g1_2.b_2 rowViewHolder, Object row) {
        if (item instanceof RecordingSchedule) {
            RecordingSchedule schedule = (RecordingSchedule)item;
            Intent intent = new Intent(fragment.M0(), ScheduleActivity.class);
            // Each branch passes sync_internal so the opened screen keeps the same sync setting.
            intent.putExtra("schedule_id", schedule.id);
            intent.putExtra("sync_internal", fragment.syncInternal);
            fragment.A1(intent);
        } else if (item instanceof RecordingTimer) {
            RecordingTimer timer = (RecordingTimer)item;
            Intent intent = new Intent(fragment.M0(), TimerActivity.class);
            // The key must be "TIMER_ID". TimerActivity reads it and finishes when it gets 0.
            intent.putExtra("TIMER_ID", timer.id);
            intent.putExtra("sync_internal", fragment.syncInternal);
            fragment.A1(intent);
        } else if (item instanceof ScheduleRecordingItem) {
            // No item id is sent for this type.
            Intent intent = new Intent(fragment.M0(), ScheduleRecordingActivity.class);
            intent.putExtra("sync_internal", fragment.syncInternal);
            fragment.A1(intent);
        } else if (item instanceof ChannelItem) {
            ChannelItem program = (ChannelItem)item;
            Intent intent = new Intent(fragment.M0(), RecordingActivity.class);
            // Recordings are identified by rowId under "RECORDING_ID".
            intent.putExtra("RECORDING_ID", program.rowId);
            intent.putExtra("sync_internal", fragment.syncInternal);
            fragment.A1(intent);
        }
    }
}
