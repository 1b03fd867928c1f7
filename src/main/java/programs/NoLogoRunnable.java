package programs;

import se.quanotec.sparkle.epg.EpgChannelAdapter;

/**
 * Posted by a channel row once its logo state is known: no logo is shown: payload 4 shows the name instead.
 */
public final class NoLogoRunnable implements Runnable {
    public final EpgChannelAdapter.ChannelViewHolder holder;
    public final int position;

    public NoLogoRunnable(EpgChannelAdapter.ChannelViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void run() {
        holder.outer.setState(position, 4);
    }
}
