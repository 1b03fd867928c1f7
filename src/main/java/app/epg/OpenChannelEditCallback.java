package app.epg;

import android.content.Intent;

import se.elvinix.tvlibrary.core.ui.editor.ChannelEditActivity;

public final class OpenChannelEditCallback implements dialogs.PinDialog.PinResultListener {
    public final long channelId;
    public final ChannelsFragment.ChannelGroupsHandler handler;

    public OpenChannelEditCallback(ChannelsFragment.ChannelGroupsHandler handler, long channelId) {
        this.handler = handler;
        this.channelId = channelId;
    }

    @Override
    public final void onPinAccepted() {
        ChannelsFragment fragment = this.handler.this$0;
        Intent intent = new Intent(fragment.M0(), ChannelEditActivity.class);
        intent.putExtra("sync_internal", fragment.syncInternal);
        intent.putExtra("sync_channel_id", this.channelId);
        fragment.A1(intent);
    }
}
