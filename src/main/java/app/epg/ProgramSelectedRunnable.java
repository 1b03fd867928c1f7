package app.epg;

import android.view.ViewGroup;

import java.util.List;

import app.catalog.provider.Channel;
import app.epg.ui.ProgramEntry;

/**
 * Shows the details of the program selected in the list guide, with its channel taken from the
 * guide's cache.
 */
public final class ProgramSelectedRunnable implements Runnable {
    public final ItemClickListener owner;
    public final ViewGroup container;
    public final ProgramGuideManager loader;
    public final Object item;
    public final int flags;
    public final List listeners;

    public ProgramSelectedRunnable(ItemClickListener owner, ViewGroup container, ProgramGuideManager loader, Object item, int flags, List listeners) {
        this.owner = owner;
        this.container = container;
        this.loader = loader;
        this.item = item;
        this.flags = flags;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        ProgramEntry entry = (ProgramEntry) this.item;
        Channel channel = entry.id != null ? this.loader.getChannelCache(entry.id).channel : null;
        ChannelGuideFragment.bindProgramDetails(this.owner.guideFragment, this.container, channel, entry, this.flags, this.listeners);
    }
}
