/*
 * Resolves the playable URL of a past programme and is run on its own thread by
 * loadProgramsInRange. It looks the channel up in PlaylistProvider's channel map and builds a
 * catchup URL from the channel and the playlist info. It then either delivers a Programme at once
 * or passes the URL to requestUrl with a CatchupCallback, which builds the Programme when the
 * response arrives. Paths that reach neither hand-off report null to the callback.
 */
package app.playlist;

import android.util.Log;

import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.m3u.PlaylistInfo;
import app.m3u.PlaylistStream;

import java.util.Map;
import java.util.regex.Pattern;

public final class CatchupTask implements Runnable {

    public final PlaylistProvider provider;
    public final String channelId;
    /**
     * These are the local and UTC start times of the programme, passed to buildCatchupUrl as its
     * start and UTC start.
     */
    public final long localStart;
    public final Long  utcStart;
    public final ResultCallback callback;

    public CatchupTask(
            PlaylistProvider provider,
            String channelId,
            long start,
            long localStart,
            Long utcStart,
            ResultCallback callback
    ) {
        this.provider = provider;
        this.channelId = channelId;
        this.localStart = localStart;
        this.utcStart = utcStart;
        this.callback = callback;
    }

    @Override
    public final void run() {
        PlaylistStream channel = null;
        ResultCallback<Programme> resultCallback = this.callback;
        PlaylistProvider provider = this.provider;
        try {
            PlaylistInfo info = provider.getPlaylistInfo();
            Map<String, PlaylistStream> channelMap = provider.getChannelMap();
            if (info != null) {
                if (channelMap != null) {
                    channel = channelMap.get(channelId);
                    if (channel != null) {
                        String url = PlaylistProvider.buildCatchupUrl(provider,
                                info,
                                channel,
                                localStart,
                                utcStart);
                        if (url != null) {
                            try {
                                // A URL that already maps to a stream type needs no probe, so the
                                // Programme is delivered directly with that type.
                                if (provider.getStreamTypeFromMime(url) != null) {
                                    String stream_url = provider.withHeaders(channel, url);
                                    resultCallback.onResult(new Programme(null,
                                            stream_url,
                                            channel.getTitle(),
                                            channel.getDescription(),
                                            provider.getStreamTypeFromMime(url)));
                                    return;
                                }
                                // Otherwise the header-decorated URL is fetched and
                                // CatchupCallback completes the result later, so this thread
                                // returns without calling back.
                                provider.requestUrl(provider.withHeaders(channel, url), new CatchupCallback(this, channel, url));
                                return;
                            } catch (Exception e) {
                                Pattern pattern = PlaylistProvider.streamUrlPattern;
                                Log.e("mi.c", "Unhandled exception when getting program url", e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Pattern pattern2 = PlaylistProvider.streamUrlPattern;
            Log.e("mi.c", "Unhandled exception when getting channel url", e);
        }

        // Reached when the playlist info, channel map, channel or URL is missing, and after any
        // caught exception.
        resultCallback.onResult(null);
    }
}
