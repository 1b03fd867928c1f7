package app.epg;

/**
 * Posted to the main looper so listeners hear of the move there. Both indices come from indexOf,
 * so either can be -1 when the channel is absent.
 */
public final class NotifyChangedRunnable implements Runnable {
    public final model.Channel channel;
    public final int indexNew;
    public final int indexOld;
    public final SortOrderUpdater updater;

    public NotifyChangedRunnable(SortOrderUpdater updater, model.Channel channel, int indexOld, int indexNew) {
        this.updater = updater;
        this.channel = channel;
        this.indexOld = indexOld;
        this.indexNew = indexNew;
    }

    @Override
    public final void run() {
        for (ChannelListLoader.ChannelListener listener : this.updater.loader.listeners) {
            listener.onChannelMoved(this.channel, this.indexOld, this.indexNew);
        }
    }
}
