/*
 * Holds the parameters of one guide load for a ChannelGuideFragment, and refreshItem uses them to
 * redraw a single channel row. The parameters are the manager, item list, time window, settings,
 * density and count. refreshItem reads the row index, cached channel and pending watched flag from
 * the ProgramGuideManager. It then posts an ItemRefreshTask to the list, so the redraw runs on the
 * list's UI message queue.
 */
package app.epg;

import java.util.ArrayList;
import java.util.List;

import app.catalog.provider.Channel;
import app.settings.TvSettings;
import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class LoadContext {
    public final ChannelGuideFragment scope;
    public final ProgramGuideManager movieManager;
    public final ItemList itemList;
    public final long start;
    public final long end;
    public final TvSettings loader;
    public final Float density;
    public final int count;
    public LoadContext(ChannelGuideFragment scope, ProgramGuideManager movieManager, ItemList itemList, long start, long end, TvSettings loader, Float density, int count) {
        this.scope = scope;
        this.movieManager = movieManager;
        this.itemList = itemList;
        this.start = start;
        this.end = end;
        this.loader = loader;
        this.density = density;
        this.count = count;
    }

    public final void refreshItem(long id) {
        ProgramGuideManager loader = this.movieManager;
        List<Long> idList = loader.getRecordingIds();

        // The cast requires getRecordingIds to return an ArrayList, and an id not in the list
        // gives row -1.
        int currentRow = ((ArrayList<Long>) idList).indexOf(id);
        Channel channel = loader.getChannelCache(id).channel;
        // Only an explicit TRUE in pendingUpdates counts as watched; a missing or null entry
        // counts as unwatched.
        boolean watched = Boolean.TRUE.equals(loader.pendingUpdates.get(id));

        ItemList list = this.itemList;
        ProgramGuideManager loader2 = this.movieManager;
        list.post(new ItemRefreshTask(list, currentRow, loader2, channel, watched));
    }
}
