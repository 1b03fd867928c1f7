/*
 * Runnable that chooses one of three jobs by kind and casts subject and argument to the types that
 * job expects. Kind 0 reads the Plex server list and reports to an EventListener: 12 when there
 * are no servers, 2 when the version is malformed or too old, 0 with the version string when it is
 * accepted, and 11 when an exception is thrown. Kind 1 requests a highest-priority send through a
 * transport, then counts down a latch. Any other kind hands an update to the receiver held by its
 * holder.
 */
package app.plex;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.epg2.EventListener;
import app.iptv.model.RequestParams;
import qi.ServerResource;
import app.settings2.DeviceUtils;

import l9.e1_2;

import y6.j_2;
import y6.t_2;
import y6.u_2;

public final class BackgroundTask implements Runnable {

    public final int kind;

    public final Object subject;
    public final Object argument;


    public BackgroundTask(Object subject, int kind, Object argument) {
        this.kind = kind;
        this.subject = subject;
        this.argument = argument;
    }

    @Override
    public final void run() {
        Object argument = this.argument;
        Object subject = this.subject;
        switch (this.kind) {
            case 0:
                PlexProvider plexProvider = (PlexProvider) subject;
                EventListener eventListener = (EventListener) argument;
                try {
                    List<ServerResource> servers = plexProvider.getServers();
                    if (servers.isEmpty()) {
                        eventListener.onEvent(12, null);
                        return;
                    }
                    // Only the first server in the list is checked.
                    String productVersion = servers.get(0).getProductVersion();
                    String[] split = productVersion.split("\\.");
                    // The server has to be at least version 1.41.9
                    if (split.length < 3) {
                        eventListener.onEvent(2, null);
                        return;
                    } else if (DeviceUtils.parseIntOrZero(split[0]) < 1 || DeviceUtils.parseIntOrZero(split[1]) < 41 || (DeviceUtils.parseIntOrZero(split[1]) == 41 && DeviceUtils.parseIntOrZero(
                            split[2]) < 9)) {
                        eventListener.onEvent(2, null);
                        return;
                    } else {
                        eventListener.onEvent(0, new RequestParams(productVersion, null, null, null));
                        return;
                    }
                } catch (Exception e) {
                    Log.e("oi.c", "Unhandled exception when getting server details", e);
                    eventListener.onEvent(11, null);
                    return;
                }

            case 1:
                p9.c_2 reportSource = (p9.c_2) subject;
                CountDownLatch countDownLatch = (CountDownLatch) argument;
                try {
                    v6.e_2<e1_2> transport = reportSource.h;
                    v6.c_2 priority = v6.c_2.HIGHEST;
                    if (transport instanceof t_2) {
                        // The context is derived at HIGHEST priority and passed on with the
                        // argument 1.
                        j_2 transportContext = ((t_2) transport).a.d(priority);
                        u_2.a().d.a(transportContext, 1);
                    } else {
                        String format = String.format("Expected instance of `TransportImpl`, got `%s`.", (Object) transport);
                        String tag = c7.a_2.c("ForcedSender");
                        // The warning is logged only when the tag is loggable at level 5, the
                        // Android WARN level.
                        if (Log.isLoggable(tag, 5)) {
                            Log.w(tag, format);
                        }
                    }
                } catch (Exception e) {
                }
                // The count-down happens after the try block, so a thread waiting on this latch is
                // released even when the send throws an exception.
                countDownLatch.countDown();
                return;

            default:
                androidx.media3.exoplayer.audio.b_2.a_2 holder = (androidx.media3.exoplayer.audio.b_2.a_2) subject;
                v1.d_2 update = (v1.d_2) argument;

                // Acquires and releases the monitor before the update is delivered
                synchronized (update) {
                }
                androidx.media3.exoplayer.audio.b_2 receiver = holder.b;
                String value = q1.o0_2.a_6;
                // The receiver is called only after the monitor on the update has been acquired
                // and released.
                receiver.l(update);
        }
    }
}
