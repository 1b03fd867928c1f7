/*
 * After the PIN dialog accepts, opens channel management in the handler's playback fragment at the
 * stored position.
 */
package app.epg;

public final class SeekCallback implements app.ui.PinDialogFragment.PinResultListener {
    public final EpgPlaybackFragment.ChannelGroupsHandler owner;
    public final long position;

    public SeekCallback(EpgPlaybackFragment.ChannelGroupsHandler channelGroupsHandler, long j) {
        this.owner = channelGroupsHandler;
        this.position = j;
    }

    @Override // app.ui.PinDialogFragment.PinResultListener
    public final void onPinAccepted() {
        EpgPlaybackFragment.openChannelsManage(this.owner.fragment, this.position);
    }
}
