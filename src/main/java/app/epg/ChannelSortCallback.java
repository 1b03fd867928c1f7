/*
 * Serves two roles with the same fields, so owner and payload must have the types of the role in
 * use. After a PIN is accepted, owner is a ChannelGroupsHandler and payload a channel. Every guide
 * listener then hears that the channel moved, with its index in getRecordingIds() (−1 when
 * absent).
 */
package app.epg;

public final class ChannelSortCallback implements app.ui.PinDialogFragment.PinResultListener, app.epg2.EpgSource.StatusListener {
    public final Object owner;
    public final Object payload;

    public ChannelSortCallback(Object owner, Object payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onPinAccepted() {
        EpgPlaybackFragment.ChannelGroupsHandler handler = (EpgPlaybackFragment.ChannelGroupsHandler) this.owner;
        app.catalog.provider.Channel channel = (app.catalog.provider.Channel) this.payload;
        ProgramGuideManager loader = handler.fragment.dataManager;
        int index = loader.getRecordingIds().indexOf(channel.id);
        for (ProgramGuideManager.GuideListener listener : (java.util.ArrayList<ProgramGuideManager.GuideListener>) loader.listeners) {
            listener.onChannelMoved(index, channel);
        }
    }

    @Override
    public void onStatus(int status, String message) {
        app.epg2.ResultCallback callback = (app.epg2.ResultCallback) this.owner;
        Object result = this.payload;
        // Any status passes payload on; a null owner skips it.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
