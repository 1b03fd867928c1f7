/*
 * Reacts to selection in the category row. It marks the selected category card as activated and
 * schedules loading that category's channels into the channel row. Loads go through the fragment's
 * handler with a 100 ms delay, and each new selection cancels the one still pending.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

import android.view.ViewGroup;

import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;

import ui.cards.TextCardView;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.TvRepository;

import java.util.Objects;

public final class ItemSelectedListener implements OnItemViewSelectedListener
{
    public final ChannelSelectorActivity.ChannelSelectorFragment selector;
    public final TvRepository dataManager;

    public ItemSelectedListener(ChannelSelectorActivity.ChannelSelectorFragment selector, TvRepository dataManager)
    {
        this.selector = selector;
        this.dataManager = dataManager;
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
    {
        if (item instanceof ChannelEntry && rowViewHolder instanceof ListRowPresenter.ViewHolder)
        {
            ViewGroup childView = ((ListRowPresenter.ViewHolder) rowViewHolder).getGridView();
            // Among the visible TextCardViews, only the card of the selected item stays activated.
            for (int j = 0; j < childView.getChildCount(); j++)
            {
                if (childView.getChildAt(j) instanceof TextCardView)
                {
                    TextCardView textCardView = (TextCardView) childView.getChildAt(j);
                    textCardView.setActivated(textCardView.equals(itemViewHolder.view));
                }
            }

            final Long categoryId = ((ChannelEntry) item).id;
            // Skips reselecting the current category. While an initial categoryId is set, only
            // that category passes; once it does, focus moves to the channel row and the
            // restriction is cleared. Example: with category 7 requested, selecting 3 first is
            // ignored, and selecting 7 loads it and allows later choices.
            if (!Objects.equals(categoryId, selector.selectedChannelId) && (selector.categoryId == null || Objects.equals(categoryId, selector.categoryId)))
            {
                if (selector.categoryId != null)
                {
                    selector.setSelectedPosition(1, true);
                    selector.categoryId = null;
                }
                selector.selectedChannelId = categoryId;
                int position = ChannelSelectorActivity.ChannelSelectorFragment.findPosition(selector.channelRowAdapter, categoryId);
                if (position != -1)
                {
                    final ChannelEntry selectedCategory = (ChannelEntry) selector.channelRowAdapter.get(position);
                    selector.handler.removeCallbacksAndMessages(null);
                    // Picking A and then B within 100 ms loads only B, because
                    // removeCallbacksAndMessages drops A's pending call along with any other
                    // message on that handler.
                    selector.handler.postDelayed(() -> selector.loadCategoryChannels(dataManager, selectedCategory), 100);
                }
            }
        }
    }
}
