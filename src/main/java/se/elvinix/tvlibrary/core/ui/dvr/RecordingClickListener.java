package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;

import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.z0_2;

import app.catalog.provider.ChannelItem;

/**
 * Opens a related recording from the recording detail rows. Only ChannelItem entries react.
 */
public final class RecordingClickListener implements androidx.leanback.widget.i_2 {
    public final RecordingActivity.RecordingDetailsFragment activity;

    public RecordingClickListener(RecordingActivity.RecordingDetailsFragment activity)
    {
        this.activity = activity;
    }

    @Override
    public final void q0(z0_2.a_2 itemViewHolder, Object item, g1_2.b_2 rowViewHolder, Object row) {
        if (item instanceof ChannelItem)
        {
            Intent intent = new Intent(activity.M0(), RecordingActivity.class);
            // The same RecordingActivity opens again, keyed by the item's rowId.
            intent.putExtra("RECORDING_ID", ((ChannelItem)item).rowId);
            intent.putExtra("sync_internal", activity.syncInternal);
            activity.A1(intent);
        }
    }
}
