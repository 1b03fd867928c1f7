/*
 * Moves the category row, row 0, to a given item. It selects that row without animation, and the
 * SelectItemViewHolderTask then selects the item at position within the row's grid.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

import androidx.leanback.widget.ListRowPresenter;

public final class ScrollToPositionRunnable implements Runnable
{
    public final ChannelSelectorActivity.ChannelSelectorFragment selector;
    public final int position;

    public ScrollToPositionRunnable(ChannelSelectorActivity.ChannelSelectorFragment selector, int position)
    {
        this.selector = selector;
        this.position = position;
    }

    @Override
    public void run()
    {
        final ListRowPresenter.SelectItemViewHolderTask smoothScrollOption = new ListRowPresenter.SelectItemViewHolderTask(position);
        // Relies on row 0 being the category row.
        selector.setSelectedPosition(0, false, smoothScrollOption);
    }
}
