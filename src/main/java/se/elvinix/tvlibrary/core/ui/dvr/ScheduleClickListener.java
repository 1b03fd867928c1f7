/*
 * Opens the recording details screen for a ChannelItem clicked on the schedule details screen. It
 * passes the item's rowId as RECORDING_ID and the fragment's mSyncInternal value as sync_internal.
 * Other item types are ignored.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;

import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.Presenter;

import app.catalog.provider.ChannelItem;

public final class ScheduleClickListener implements androidx.leanback.widget.BaseOnItemViewClickedListener {
    public final ScheduleActivity.ScheduleDetailsFragment activity;

    public ScheduleClickListener(ScheduleActivity.ScheduleDetailsFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
        if (item instanceof ChannelItem)
        {
            Intent intent = new Intent(activity.requireActivity(), RecordingActivity.class);
            intent.putExtra("RECORDING_ID", ((ChannelItem)item).rowId);
            intent.putExtra("sync_internal", activity.mSyncInternal);
            activity.startActivity(intent);
        }
    }
}
