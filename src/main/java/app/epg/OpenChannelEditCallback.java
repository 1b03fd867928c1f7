/*
 * After the PIN is accepted, starts the channel edit screen from the handler's fragment, passing
 * its syncInterval as sync_internal and the stored channel id as sync_channel_id.
 */
package app.epg;

import android.content.Intent;

import se.elvinix.tvlibrary.core.ui.editor.ChannelEditActivity;

public final class OpenChannelEditCallback implements app.ui.PinDialogFragment.PinResultListener {
    public final long channelId;
    public final EpgPlaybackFragment.ChannelGroupsHandler handler;

    public OpenChannelEditCallback(EpgPlaybackFragment.ChannelGroupsHandler handler, long channelId) {
        this.handler = handler;
        this.channelId = channelId;
    }

    @Override
    public final void onPinAccepted() {
        EpgPlaybackFragment fragment = this.handler.fragment;
        // The fragment must still be attached when the PIN result arrives, since its activity is
        // the intent's context.
        Intent intent = new Intent(fragment.getActivity(), ChannelEditActivity.class);
        intent.putExtra("sync_internal", fragment.syncInterval);
        intent.putExtra("sync_channel_id", this.channelId);
        fragment.startActivity(intent);
    }
}
