/*
 * When run, passes the given string back to the callback as the second field of a Programme whose
 * first field is null. Nothing is fetched, and a null callback is ignored.
 */
package app.plex;

import app.epg2.ResultCallback;
import app.iptv.model.Programme;

public final class LocalStreamTask implements Runnable {
    private final String key;
    private final ResultCallback<Programme> onStreamInfoAvailable;

    public LocalStreamTask(String key, ResultCallback<Programme> onStreamInfoAvailable) {
        super();
        this.onStreamInfoAvailable = onStreamInfoAvailable;
        this.key = key;
    }

    @Override
    public void run() {
        if (onStreamInfoAvailable != null) {
            onStreamInfoAvailable.onResult(new Programme((String) null, key));
        }
    }
}
