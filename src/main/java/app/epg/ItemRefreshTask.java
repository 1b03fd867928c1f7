/*
 * Runnable, posted to an ItemList, that redraws one row with a payload describing its state. It
 * checks whether rating-based blocking applies to the row's channel. It passes 2 when blocked,
 * otherwise 0 for watched or 1 for unwatched, to notifyItemChanged so the adapter can do a partial
 * bind.
 */
package app.epg;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.catalog.provider.Channel;
import app.tvrating.TvRatingManager;
import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class ItemRefreshTask implements Runnable {
    public final ItemList itemList;
    public final int position;
    public final ProgramGuideManager movieManager;
    public final Channel item;
    public final boolean watched;
    public ItemRefreshTask(ItemList itemList, int position, ProgramGuideManager movieManager, Channel item, boolean watched) {
        this.itemList = itemList;
        this.position = position;
        this.movieManager = movieManager;
        this.item = item;
        this.watched = watched;
    }

    @Override
    public final void run() {
        ItemList list = itemList;
        RecyclerView.Adapter adapter = list.getAdapter();

        TvRatingManager manager = TvRatingManager.getInstance();
        Context context = list.getContext();

        // The rating list is consulted only when rating control is enabled; otherwise mandatory
        // stays false.
        boolean mandatory = manager.isEnabled(context);
        if(mandatory) {
            TvRatingManager manager2 = TvRatingManager.getInstance();
            Context context2 = list.getContext();
            ProgramGuideManager loader = movieManager;

            mandatory = manager2.isRatingListBlocked(context2, loader.buildSearchTerms(item, null));
        }

        // Blocking takes precedence over watched state, so a blocked row gives 2 even if watched.
        // An unblocked watched row gives 0 and an unblocked unwatched row gives 1.
        Integer type = mandatory ? 2 : watched ? 0 : 1;
        adapter.notifyItemChanged(position, type);
    }
}
