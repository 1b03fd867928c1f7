/*
 * Runs on its own thread and hands the given stream URL straight back to the callback as the
 * second field of a Programme whose first field is null. No request is made, and a null callback
 * makes run do nothing.
 */
package app.plex;

import app.epg2.ResultCallback;
import app.iptv.model.Programme;

public final class ExternalStreamTask implements Runnable {
    private final String streamUrl;
    private final ResultCallback<Programme> onStreamInfoAvailable;

    public ExternalStreamTask(String streamUrl, ResultCallback<Programme> onStreamInfoAvailable) {
        super();
        this.onStreamInfoAvailable = onStreamInfoAvailable;
        this.streamUrl = streamUrl;
    }

    @Override
    public void run() {
        if (onStreamInfoAvailable != null) {
            onStreamInfoAvailable.onResult(new Programme((String) null, streamUrl));
        }
    }
}
