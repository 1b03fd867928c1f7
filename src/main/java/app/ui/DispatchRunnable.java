package app.ui;

import android.content.Intent;
import android.media.metrics.NetworkEvent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import broadcast.LocalBroadcaster;
import metrics.MetricsReporter;
import power.WakeLockController;
import power.WakeLockTask;
import search.SearchListener;
import se.elvinix.tvlibrary.core.ui.PathSelectorActivity$PathFragment$PermissionCallback;
import se.quanotec.sparkle.R;
import app.settings2.DeviceUtils;

/**
 * One runnable for several unrelated jobs. kind decides how payload and argument are cast, so
 * passing the wrong types for a kind throws ClassCastException.
 */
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
                    PathSelectorActivity$PathFragment$PermissionCallback callback =
                            (PathSelectorActivity$PathFragment$PermissionCallback) payload;
                    DeviceUtils.showMessage((androidx.fragment.app.FragmentActivity) argument,
                            callback.this$0.getString(R.string.notification_permission_denied), null);
                    return;
                }
            case 1:
                {
                    androidx.media3.exoplayer.hls.playlist.a_2.c_2 bundle =
                            (androidx.media3.exoplayer.hls.playlist.a_2.c_2) payload;
                    Uri uri = (Uri) argument;
                    // The flag is cleared on every run. The call below happens only when one of
                    // the two conditions holds.
                    bundle.B = false;
                    if (bundle.s.equals(bundle.this$0.J) || bundle.D) {
                        bundle.b(uri);
                    }
                    return;
                }
            case 2:
                {
                    WakeLockController controller = (WakeLockController) payload;
                    AtomicBoolean pending = (AtomicBoolean) argument;
                    WakeLockController.Holder holder = controller.holder;
                    // The flag is read when this runs, not when it was posted. If it has been
                    // cleared in the meantime, no thread is started.
                    if (pending.get()) {
                        new Thread(new WakeLockTask(holder, 1, pending), "ExoPlayer:WakeLockManager").start();
                    }
                    return;
                }
            case 3:
                ((SearchListener) payload)
                        .onResults((ArrayList) argument);
                return;
            case 4:
                ((MetricsReporter) payload)
                        .playbackSession.reportNetworkEvent((NetworkEvent) argument);
                return;
            // Every kind above 4 lands here. It destroys the WebView, finishes the activity and
            // then broadcasts that web login is complete.
            default:
                ((WebView) payload).destroy();
                ((androidx.fragment.app.FragmentActivity) argument).finish();
                Intent intent = new Intent("se.elvinix.intent.WEBLOGIN_COMPLETE");
                LocalBroadcaster.getInstance(((androidx.fragment.app.FragmentActivity) argument)).sendBroadcast(intent);
                return;
        }
    }
}
