/*
 * Turns the status reported by an EpgSource check into a Programme and hands it to the
 * ResultCallback. Status 0 means success: the second argument is used to detect a stream type, and
 * the entry's URL with headers, user agent and referrer go into the Programme. Any other status
 * becomes an error Programme.
 */
package app.playlist;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.m3u.PlaylistStream;


public final class ChannelCallback implements EpgSource.StatusListener {
    public final PlaylistProvider provider;
    public final PlaylistStream item;
    public final ResultCallback callback;

    public ChannelCallback(PlaylistProvider provider, PlaylistStream item, ResultCallback callback) {
        this.provider = provider;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void onStatus(int status, String streamUrl) {
        Programme program;
        if (status == 0) {
            Integer streamType = provider.getStreamTypeFromMime(streamUrl);
            String id = provider.withHeaders(item, item.getUrl());
            // Stream type 4 is used when none could be detected
            program = new Programme(null, id, item.getUserAgent(), item.getReferrer(),
                    streamType != null ? streamType : 4);
        } else {
            int msg;
            // Only 100 to 599 count as HTTP codes. Status 404 gives "Response code: 404", while 42
            // or 700 gives "Unknown error"; the raw status is still passed to the Programme either
            // way.
            if (status < 100 || status >= 600) {
                msg = -1;
            } else {
                msg = status;
            }
            String text = (msg == -1) ? "Unknown error" : "Response code: " + msg;
            program = new Programme(status, text);
        }
        callback.onResult(program);
    }
}
