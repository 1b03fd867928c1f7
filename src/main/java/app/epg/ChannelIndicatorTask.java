package app.epg;

import app.catalog.provider.Channel;

/**
 * Kind 0 of the merged class ResultTask: refreshes the channel indicator.
 */
public final class ChannelIndicatorTask implements Runnable {
    public final Object target;
    public final Object payload;

    public ChannelIndicatorTask(Object object, Object object2) {
        this.target = object;
        this.payload = object2;
    }

    @Override
    public final void run() {
        Object object2 = this.payload;
        Object object = this.target;

                ResetHolder holder = (ResetHolder) object;
                Channel channel = (Channel) object2;

                EpgPlaybackFragment fragment = holder.owner;
                int defaultFlags = EpgPlaybackFragment.DEFAULT_FLAGS;

                fragment.showChannelIndicator(channel, null);
    }
}
