package channelselector.ui;

import android.content.ContentUris;
import android.net.Uri;

import androidx.leanback.widget.ListRowPresenter;

import app.catalog.provider.Channel;

import java.util.ArrayList;

import se.elvinix.tvlibrary.core.ui.multiview.ChannelSelectorActivity;
import se.elvinix.tvlibrary.core.ui.multiview.SelectionHolder;

/**
 * Task for applying loaded channels to a row adapter.
 *
 * It replaces the adapter's items, notifies about the change and restores any pending selection.
 */
public final class ChannelUpdateTask implements Runnable {

    /**
     * The row adapter to update.
     */
    public final ChannelSelectorActivity.ChannelSelectorFragment.ChannelAdapter selector;

    /**
     * The new channel ids.
     */
    public final ArrayList<Long> channels;

    /**
     * The new channel entries.
     */
    public final ArrayList<Channel> selected;

    /**
     * The delegate the selection is forwarded to.
     */
    public final SelectionHolder callback;

    public ChannelUpdateTask(ChannelSelectorActivity.ChannelSelectorFragment.ChannelAdapter selector,
                             ArrayList<Long> channels,
                             ArrayList<Channel> selected,
                             SelectionHolder callback) {
        this.selector = selector;
        this.channels = channels;
        this.selected = selected;
        this.callback = callback;
    }

    @Override
    public void run() {

        // First, set new entries based on query
        int previousCount = selector.pendingItems.size();
        // Both lists are replaced wholesale rather than merged; their order must match so
        // positions line up.
        selector.pendingItems.clear();
        selector.pendingItems.addAll(channels);
        selector.items.clear();
        selector.items.addAll(selected);

        // Second, notify about removed and changed items
        if (previousCount > selector.pendingItems.size()) {
            // Runs only when the row shrank: 5 previous ids and 3 new gives c(3, 2).
            selector.notifyRemoved(selector.pendingItems.size(), previousCount - selector.pendingItems.size());
        }
        // A grown row reports its new positions as inserted: 3 previous ids and 5 new gives (3, 2).
        if (previousCount < selector.pendingItems.size()) {
            selector.notifyInserted(previousCount, selector.pendingItems.size() - previousCount);
        }
        // Runs with the full new size every time, including 0 or a grown list.
        selector.notifyItemRangeChanged(0, selector.pendingItems.size());

        // Third, refresh quick list
        ChannelSelectorActivity.ChannelSelectorFragment selectorFragment = callback.program.selector;
        selectorFragment.channelRowAdapter.notifyItemRangeChanged(1, 1);

        // Find any item update
        int itemPosition = -1;

        // Check if any to be selected
        Uri channelUri = selectorFragment.channelUri;
        // A requested channel is applied once: channelUri is cleared after this update whether or
        // not a position was found.
        if (channelUri != null) {
            try {
                // Boxed to Long so indexOf matches stored ids by equals; a non-numeric last
                // segment throws NumberFormatException, leaving itemPosition at -1.
                Long channelId = ContentUris.parseId(channelUri);
                itemPosition = selectorFragment.channelAdapter.pendingItems.indexOf(channelId);
            } catch (NumberFormatException e) {
                // Not an id uri, fall back to the default lookup below
            }

            // Default selection handling
            if (itemPosition == -1)
                itemPosition = ChannelSelectorActivity.ChannelSelectorFragment.findPosition(selectorFragment.channelAdapter, selectorFragment.channelUri);
        }

        // Update if changed
        if (itemPosition != -1) {
            ListRowPresenter.SelectItemViewHolderTask extra = new ListRowPresenter.SelectItemViewHolderTask(itemPosition);
            extra.setSmoothScroll(false);
            selectorFragment.setSelectedPosition(1, false, extra);
        }

        // Clear position selection
        selectorFragment.channelUri = null;
    }
}
