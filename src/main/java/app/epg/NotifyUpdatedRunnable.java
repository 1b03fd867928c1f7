/*
 * Posted to the main thread at the end of every SortOrderUpdater run. Every guide listener hears
 * that the channel now sits at index, and only then does the result callback receive flag, which
 * carries the updater's refreshOnly value.
 */
package app.epg;

public final class NotifyUpdatedRunnable implements Runnable {
    public final app.catalog.provider.Channel channel;
    public final boolean flag;
    public final int index;
    public final ProgramGuideManager.ResultCallback listener;
    public final SortOrderUpdater updater;

    public NotifyUpdatedRunnable(SortOrderUpdater updater, app.catalog.provider.Channel channel, int index, ProgramGuideManager.ResultCallback listener, boolean flag) {
        this.updater = updater;
        this.channel = channel;
        this.index = index;
        this.listener = listener;
        this.flag = flag;
    }

    @Override
    public final void run() {
        for (ProgramGuideManager.GuideListener channelListener : (java.util.ArrayList<ProgramGuideManager.GuideListener>) this.updater.loader.listeners) {
            channelListener.onChannelReordered(this.index, this.channel);
        }
        // listener is called without a null check, so it must be non-null.
        this.listener.onResult(this.flag);
    }
}
