package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;

import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.z0_2;

import app.catalog.provider.ChannelItem;

/**
 * Opens a recording listed on the schedule detail screen. Only ChannelItem entries react.
 */
public final class ScheduleClickListener implements androidx.leanback.widget.i_2 {
    public final ScheduleActivity.ScheduleDetailsFragment activity;

    public ScheduleClickListener(ScheduleActivity.ScheduleDetailsFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void q0(z0_2.a_2 itemViewHolder, Object item, g1_2.b_2 rowViewHolder, Object row) {
        if (item instanceof ChannelItem)
        {
            Intent intent = new Intent(activity.M0(), RecordingActivity.class);
            // Recordings are identified by rowId under "RECORDING_ID", along with sync_internal.
            intent.putExtra("RECORDING_ID", ((ChannelItem)item).rowId);
            intent.putExtra("sync_internal", activity.syncInternal);
            activity.A1(intent);
        }
    }
}
