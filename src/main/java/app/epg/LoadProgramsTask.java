/*
 * Shows the details of one program. It takes the owning guide fragment from the click holder and
 * looks up the program's channel in the manager's cache by the program's id. It then binds the
 * channel and program, with the position and item list, into the container.
 */
package app.epg;

import android.view.ViewGroup;

import java.util.List;

import app.catalog.provider.Channel;
import app.epg.ui.ProgramEntry;

public final class LoadProgramsTask implements Runnable {

    public final ViewGroup container;
    public final ProgramGuideManager loader;
    public final Object data;
    public final int position;
    public final List<Object> items;
    public final ItemClickListener holder;

    public LoadProgramsTask(
            ItemClickListener holder,
            ViewGroup container,
            ProgramGuideManager loader,
            Object data, int position,
            List<Object> items) {
        this.holder = holder;
        this.container = container;
        this.loader = loader;
        this.data = data;
        this.position = position;
        this.items = items;
    }

    @Override
    public void run() {
        ChannelGuideFragment parent = holder.parent;
        // data must be a ProgramEntry; any other type fails here with a ClassCastException.
        ProgramEntry program = (ProgramEntry)data;
        // The cache lookup is keyed by program.id, and only the entry's channel is used.
        Channel channel = loader.getChannelCache(
                program.id).channel;
        ChannelGuideFragment.bindProgramDetails(
                parent, container, channel, program, position, items
        );
    }
}
