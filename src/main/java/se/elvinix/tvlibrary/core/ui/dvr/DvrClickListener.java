/*
 * Sends a click on an item in a DVR items list to a details screen chosen by the item's runtime
 * type. Schedules, timers, the schedule-recording entry and recorded programs each open their own
 * activity. Every intent carries the owning fragment's sync_internal value, so the opened screen
 * uses the same setting, and it also carries the item's id wherever the item has one. Items of any
 * other type do nothing.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;

import dvr.ScheduleRecordingItem;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;

public final class DvrClickListener implements OnItemViewClickedListener {
    /**
     * Supplies the launch context, the sync_internal value and startActivity, so it must still be
     * attached when a click arrives, because requireActivity throws otherwise.
     */
    public final DvrActivity.CategoryFragment.ItemsFragment fragment;

    public DvrClickListener(DvrActivity.CategoryFragment.ItemsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // The type checks run in order, so an item that matches several branches goes to the first
        // one. Each target reads its own id key (schedule_id, TIMER_ID or RECORDING_ID), and a
        // renamed key here must also change in the receiver.
        if (item instanceof RecordingSchedule) {
            RecordingSchedule schedule = (RecordingSchedule)item;
            Intent intent = new Intent(fragment.requireActivity(), ScheduleActivity.class);
            intent.putExtra("schedule_id", schedule.id);
            intent.putExtra("sync_internal", fragment.syncInternal);
            fragment.startActivity(intent);
        } else if (item instanceof RecordingTimer) {
            RecordingTimer timer = (RecordingTimer)item;
            Intent intent = new Intent(fragment.requireActivity(), TimerActivity.class);
            // TimerActivity reads TIMER_ID back and finishes at once when it is missing or zero.
            intent.putExtra("TIMER_ID", timer.id);
            intent.putExtra("sync_internal", fragment.syncInternal);
            fragment.startActivity(intent);
        } else if (item instanceof ScheduleRecordingItem) {
            // The schedule-recording entry is launched without any id, only the sync value.
            Intent intent = new Intent(fragment.requireActivity(), ScheduleRecordingActivity.class);
            intent.putExtra("sync_internal", fragment.syncInternal);
            fragment.startActivity(intent);
        } else if (item instanceof ChannelItem) {
            // A ChannelItem is treated as a recording: its rowId becomes RECORDING_ID.
            ChannelItem program = (ChannelItem)item;
            Intent intent = new Intent(fragment.requireActivity(), RecordingActivity.class);
            intent.putExtra("RECORDING_ID", program.rowId);
            intent.putExtra("sync_internal", fragment.syncInternal);
            fragment.startActivity(intent);
        }
    }
}
