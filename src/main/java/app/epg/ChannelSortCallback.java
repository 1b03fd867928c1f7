package app.epg;

/**
 * owner and payload mean different things per entry point: a groups handler and a channel for a
 * PIN result, a source callback and a result for a status report.
 */
public final class ChannelSortCallback implements dialogs.PinDialog.PinResultListener, providers.Source.StatusListener {
    public final Object owner;
    public final Object payload;

    public ChannelSortCallback(Object owner, Object payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onPinAccepted() {
        ChannelsFragment.ChannelGroupsHandler handler = (ChannelsFragment.ChannelGroupsHandler) this.owner;
        model.Channel channel = (model.Channel) this.payload;
        ChannelListLoader loader = handler.this$0.channelLoader;
        // indexOf yields -1 when the channel is not in the loader's list; listeners still receive
        // that value.
        int index = loader.channelIds.indexOf(channel.id);
        for (ChannelListLoader.ChannelListener listener : loader.listeners) {
            listener.onChannelChanged(index, channel);
        }
    }

    @Override
    public void onStatus(int status, String message) {
        providers.SourceCallback callback = (providers.SourceCallback) this.owner;
        settings.SourceResult result = (settings.SourceResult) this.payload;
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
