/*
 * Tells the channel adapter that rows for the given channel ids changed. Ids in selectedIds get
 * payload 6 and the others get payload 5. Each id is turned into a row by its index in channelIds
 * at run time, and an id no longer present gives index -1.
 */
package app.epg.ui;

import java.util.ArrayList;
import java.util.Iterator;

import se.quanotec.sparkle.epg.EpgChannelAdapter;

public final class EpgPositionUpdater implements Runnable {
    public final EpgChannelAdapter owner;
    /**
     * Holds channel ids as Long values, each turned into a row position in run.
     */
    public final ArrayList positions;
    public final ArrayList selectedIds;

    public EpgPositionUpdater(EpgChannelAdapter epgChannelAdapter, ArrayList arrayList, ArrayList arrayList2) {
        this.owner = epgChannelAdapter;
        this.positions = arrayList;
        this.selectedIds = arrayList2;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        ArrayList arrayList = this.positions;
        Iterator it = arrayList.iterator();
        while(it.hasNext()) {
            Long l = (Long) it.next();
            EpgChannelAdapter epgChannelAdapter = this.owner;
            epgChannelAdapter.notifyItemChanged(epgChannelAdapter.channelIds.indexOf(l), this.selectedIds.contains(l) ? 6 : 5);
        }
    }
}
