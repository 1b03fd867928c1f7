/*
 * Forwards each MediaDrm event to a Handler as a message whose what is the event code and whose
 * obj is the session id, so handling runs on that handler's thread.
 */
package app.callbacks;

import android.media.MediaDrm;
import android.os.Handler;

import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;

public final class DrmEventListener implements MediaDrm.OnEventListener {

    public final DefaultDrmSessionManager.b_2 eventHandler;

    public DrmEventListener(
        androidx.media3.exoplayer.drm.g_2 outer,
        DefaultDrmSessionManager.b_2 owner
    ) {
        this.eventHandler = owner;
    }

    @Override
    public final void onEvent(
        MediaDrm mediaDrm,
        byte[] sessionId,
        int event,
        int ignored,
        byte[] unused
    ) {
        // The handler is read from the owner's enclosing manager at each event rather than cached
        // here.
        Handler handler = eventHandler.this$0.v;
        handler.getClass();
        handler.obtainMessage(event, sessionId).sendToTarget();
    }
}
