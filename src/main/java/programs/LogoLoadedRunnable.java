package programs;

import se.quanotec.sparkle.epg.EpgChannelAdapter;

/**
 * Posted by a channel row once its logo state is known: the logo is cached: payload 3 shows it.
 */
public final class LogoLoadedRunnable implements Runnable {
    public final EpgChannelAdapter.ChannelViewHolder holder;
    public final int position;

    public LogoLoadedRunnable(EpgChannelAdapter.ChannelViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void run() {
        holder.outer.setState(position, 3);
    }
}
