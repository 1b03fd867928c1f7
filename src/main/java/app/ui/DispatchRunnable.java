/*
 * Dispatches one of three jobs by kind, with payload and argument cast per case. Kind 0 shows a
 * notification-permission-denied message on the activity in argument. Kind 4 reports a network
 * event to a playback session. Any other kind, including 1 to 3, tears down a web login. The
 * constructor takes payload before kind.
 */
package app.ui;

import android.content.Intent;
import android.media.metrics.NetworkEvent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import se.quanotec.sparkle.R;
import app.settings2.DeviceUtils;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object argument;

    public DispatchRunnable(Object payload, int kind, Object argument) {
        this.kind = kind;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    DeviceUtils.showMessage((androidx.fragment.app.FragmentActivity) argument,
                            ((androidx.fragment.app.FragmentActivity) argument).getString(R.string.notification_permission_denied), null);
                    return;
                }
            case 4:
                ((android.media.metrics.PlaybackSession) payload)
                        .reportNetworkEvent((NetworkEvent) argument);
                return;
            default:
                ((WebView) payload).destroy();
                ((androidx.fragment.app.FragmentActivity) argument).finish();
                Intent intent = new Intent("se.elvinix.intent.WEBLOGIN_COMPLETE");
                LocalBroadcastManager.getInstance(((androidx.fragment.app.FragmentActivity) argument)).sendBroadcast(intent);
                return;
        }
    }
}
