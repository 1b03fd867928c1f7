/*
 * Posted runnable that rebinds one row through the ChannelViewHolder's outer adapter with payload
 * 4, the same payload the empty state uses. The state field is used as the row position.
 */
package app.epg.ui;

import se.quanotec.sparkle.epg.EpgChannelAdapter;

public final class ShowErrorStateRunnable implements Runnable {
    public final EpgChannelAdapter.ChannelViewHolder owner;
    public final int state;

    public ShowErrorStateRunnable(EpgChannelAdapter.ChannelViewHolder channelViewHolder, int i) {
        this.owner = channelViewHolder;
        this.state = i;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        EpgChannelAdapter epgChannelAdapter = this.owner.outer;
        epgChannelAdapter.notifyItemChanged(this.state, 4);
    }
}
