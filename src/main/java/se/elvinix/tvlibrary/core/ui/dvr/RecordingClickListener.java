/*
 * Opens the recording details screen for a ChannelItem clicked in a row of the recording details
 * fragment. It passes the item's rowId as RECORDING_ID and the fragment's sync_internal value.
 * Clicks on other item types do nothing, and the new RecordingActivity opens on top of the current
 * one.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;

import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.Presenter;

import app.catalog.provider.ChannelItem;

public final class RecordingClickListener implements androidx.leanback.widget.BaseOnItemViewClickedListener {
    public final RecordingActivity.RecordingDetailsFragment activity;

    public RecordingClickListener(RecordingActivity.RecordingDetailsFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
        if (item instanceof ChannelItem)
        {
            Intent intent = new Intent(activity.requireActivity(), RecordingActivity.class);
            intent.putExtra("RECORDING_ID", ((ChannelItem)item).rowId);
            intent.putExtra("sync_internal", activity.syncInternal);
            activity.startActivity(intent);
        }
    }
}
