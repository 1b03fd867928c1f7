/*
 * Runnable whose behavior depends on its kind. Kind 0 shows the payload Channel in the channel
 * indicator of the ResetHolder's fragment. Any other kind hands the payload Exception to r on
 * field b of the target.
 */
package app.epg;

import app.catalog.provider.Channel;

public final class ResultTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * Arguments arrive as target, kind, payload, which is not the order of the fields.
     */
    public ResultTask(Object object, int i, Object object2) {
        this.kind = i;
        this.target = object;
        this.payload = object2;
    }

    @Override
    public final void run() {
        int classType = this.kind;
        Object object2 = this.payload;
        Object object = this.target;

        switch (classType) {
            case 0:
                ResetHolder holder = (ResetHolder) object;
                Channel channel = (Channel) object2;

                EpgPlaybackFragment fragment = holder.owner;
                int defaultFlags = EpgPlaybackFragment.DEFAULT_FLAGS;

                fragment.updateChannelIndicator(channel, null);
                return;
            default:
                androidx.media3.exoplayer.video.i_2.a_2 eventDispatcher = (androidx.media3.exoplayer.video.i_2.a_2) object;
                Exception exception = (Exception) object2;

                androidx.media3.exoplayer.video.i_2 renderer = eventDispatcher.b;
                String tag = q1.o0_2.a_6;
                renderer.r(exception);
        }
    }
}
