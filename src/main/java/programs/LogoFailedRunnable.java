package programs;

import se.quanotec.sparkle.epg.EpgChannelAdapter;

/**
 * Posted by a channel row once its logo state is known: the logo failed: payload 4 shows the name instead.
 */
public final class LogoFailedRunnable implements Runnable {
    public final EpgChannelAdapter.ChannelViewHolder holder;
    public final int position;

    public LogoFailedRunnable(EpgChannelAdapter.ChannelViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void run() {
        holder.outer.setState(position, 4);
    }
}
