/*
 * Immutable pair linking an ItemList to the ChannelGuideFragment that owns it, with no behavior of
 * its own.
 */
package app.epg;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

public final class EpgItemListHolder {

    public final ItemList itemList;
    public final ChannelGuideFragment parent;

    public EpgItemListHolder(ChannelGuideFragment parent, ItemList itemList) {
        this.itemList = itemList;
        this.parent = parent;
    }
}
