package app.plex;

import android.util.Log;

import java.util.List;

import app.epg2.EventListener;
import app.iptv.model.RequestParams;
import qi.ServerResource;
import app.settings2.DeviceUtils;

/**
 * The Plex server check, kind 0 of the merged app.plex.BackgroundTask (whose other kinds are
 * library code). Subject and argument are cast to the types that job expects, so a mismatched pair
 * fails with ClassCastException.
 */
public final class PlexServerCheckTask implements Runnable {

    public final int kind;

    public final Object subject;
    public final Object argument;


    public PlexServerCheckTask(Object subject, int kind, Object argument) {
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
                    // With no servers, event 12 is sent and no version check happens.
                    if (servers.isEmpty()) {
                        eventListener.onEvent(12, null);
                        return;
                    }
                    // Only the first server's version is checked. A null version throws here and
                    // ends in event 11.
                    String productVersion = servers.get(0).getProductVersion();
                    String[] split = productVersion.split("\\.");
                    // The server has to be at least version 1.41.9
                    if (split.length < 3) {
                        // A version with fewer than three dot-separated parts is rejected.
                        eventListener.onEvent(2, null);
                        return;
                    } else if (DeviceUtils.parseIntOrZero(split[0]) < 1 || (DeviceUtils.parseIntOrZero(split[0]) == 1 && (DeviceUtils.parseIntOrZero(split[1]) < 41 || (DeviceUtils.parseIntOrZero(split[1]) == 41 && DeviceUtils.parseIntOrZero(
                            split[2]) < 9)))) {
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

        }
    }
}
