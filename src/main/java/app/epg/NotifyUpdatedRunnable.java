package app.epg;

public final class NotifyUpdatedRunnable implements Runnable {
    public final model.Channel channel;
    public final boolean flag;
    public final int index;
    public final ChannelListLoader.CompletionListener listener;
    public final SortOrderUpdater updater;

    public NotifyUpdatedRunnable(SortOrderUpdater updater, model.Channel channel, int index, ChannelListLoader.CompletionListener listener, boolean flag) {
        this.updater = updater;
        this.channel = channel;
        this.index = index;
        this.listener = listener;
        this.flag = flag;
    }

    /**
     * Every channel listener hears of the update before the completion listener is called. flag is
     * forwarded unchanged, and index can be -1 when the channel is absent.
     */
    @Override
    public final void run() {
        for (ChannelListLoader.ChannelListener channelListener : this.updater.loader.listeners) {
            channelListener.onChannelUpdated(this.index, this.channel);
        }
        this.listener.onComplete(this.flag);
    }
}
