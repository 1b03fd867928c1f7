/*
 * Handles clicks in the channel selector. A category click moves focus to the channel row. A
 * channel click finishes the activity with result -1 (RESULT_OK) and an Intent whose action is the
 * channel's content URI, with the selected category id as category_id.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;

import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;

import app.db.ChannelContract;
import app.catalog.provider.Channel;
import app.catalog.provider.ChannelEntry;

public final class ItemClickListener implements OnItemViewClickedListener
{
    public final ChannelSelectorActivity.ChannelSelectorFragment selector;

    public ItemClickListener(ChannelSelectorActivity.ChannelSelectorFragment selector)
    {
        this.selector = selector;
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                   Object item,
                   RowPresenter.ViewHolder rowViewHolder,
                   Row row)
    {
        if (item instanceof ChannelEntry)
        {
            // Row 1 is the channel row.
            selector.setSelectedPosition(1, true);
        }
        else if (item instanceof Channel)
        {
            Activity activity = selector.getActivity();
            String channelUri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, ((Channel) item).id).toString();
            int result = -1;
            // The URI travels as the Intent action string; category_id is null if no category was
            // ever selected.
            activity.setResult(result, new Intent(channelUri).putExtra("category_id", selector.selectedChannelId));
            selector.getActivity().finish();
        }
    }
}
