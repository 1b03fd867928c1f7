/*
 * Finishes a catchup lookup once the HTTP probe started by CatchupTask answers. The listener's
 * string is mapped to a stream type, with 4 used when none is found. A Programme built from the
 * task's stream and URL then goes to the task's result callback.
 */
package app.playlist;

import app.epg2.EpgSource;
import app.iptv.model.Programme;
import app.m3u.PlaylistStream;

public final class CatchupCallback implements EpgSource.StatusListener {

    public final CatchupTask task;
    public final PlaylistStream stream;
    public final String url;

    public CatchupCallback(
            CatchupTask task,
            PlaylistStream stream,
            String url
    ) {
        this.task = task;
        this.stream = stream;
        this.url = url;
    }

    @Override
    public final void onStatus(int i, String str) {
        CatchupTask catchup = this.task;
        // Only the string argument decides the stream type; the integer argument is not read.
        Integer streamType = catchup.provider.getStreamTypeFromMime(str);
        PlaylistProvider provider = catchup.provider;
        String stream_url = provider.withHeaders(this.stream, this.url);
        String title = this.stream.getTitle();
        String description = this.stream.getDescription();
        if (streamType == null) {
            streamType = 4;
        }
        Programme entry = new Programme(null,
                stream_url,
                title,
                description,
                streamType);
        catchup.callback.onResult(entry);
    }
}
