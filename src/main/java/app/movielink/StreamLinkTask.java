/*
 * Resolves the playable URL of one live channel on a background thread and always reports a
 * Programme, or null, to the callback. The channel comes from the provider's cached channel map.
 * Its cmd is used directly unless the channel's link flag is "1", in which case an itv create_link
 * request returns the command from which the URL is extracted.
 */
package app.movielink;

import android.net.Uri;
import android.util.Log;

import app.crash.CrashlyticsSupport;

import java.io.IOException;
import java.util.Map;

import api.response.ChannelPageResponse;
import api.response.StreamLinkResponse;

import app.epg2.ResultCallback;

import app.iptv.model.Programme;

import okhttp3.ResponseBody;

import com.google.gson.Gson;

/**
 * Started by StalkerProvider.loadEpgEntries on its own thread, so the callback runs on that
 * thread.
 */
public final class StreamLinkTask implements Runnable{

    public final StalkerProvider provider;
    public final String channelId;
    public final ResultCallback<Programme> callback;
    public StreamLinkTask(String channelId, StalkerProvider provider, ResultCallback<Programme> callback) {
        this.provider = provider;
        this.channelId = channelId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        StalkerProvider provider = this.provider;
        Programme programme = null;
        try {
            Map<String, ChannelPageResponse.ChannelPage.Channel> channelMap = provider.getChannelMap();
            if(channelMap != null) {
                ChannelPageResponse.ChannelPage.Channel channel = channelMap.get(channelId);
                if(channel != null && channel.getCmd() != null) {
                    // A link flag of "1" means that the portal has to create the stream link
                    programme = !"1".equals(channel.getUseHttpTmpLink()) ? new Programme((String) null, StalkerProvider.extractUrl(channel.getCmd())) : null;
                    if(programme == null) {
                        // Build request URL using constructed query parameters
                        Uri.Builder builder = ((StalkerClient) provider.httpDownloader).getPortalUrl().buildUpon()
                                .appendQueryParameter("type", "itv")
                                .appendQueryParameter("action", "create_link")
                                .appendQueryParameter("cmd", channel.getCmd());
                        try (ResponseBody response = provider.fetchResponse(builder.build())) {
                            StreamLinkResponse programs = new Gson().fromJson(response.charStream(), StreamLinkResponse.class);
                            // If the reply has no cmd, programme stays null and the callback
                            // receives null.
                            programme = programs != null && programs.getPayload() != null && programs.getPayload().getCmd() != null ? new Programme((String) null, StalkerProvider.extractUrl(programs.getPayload().getCmd())) : programme;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // IOException, including channel-cache failures and HTTP errors that fetchResponse
            // rethrows unchecked, is only logged at debug level; other errors are also sent to
            // crash reporting.
            Log.d("ri.b", "Error while loading stream", e);
        } catch (Exception e) {
            Log.e("ri.b", "Unhandled exception when getting stream details", e);
            CrashlyticsSupport.logException("Unhandled exception when getting stream details", e);
        }
        // Reached on every path, so the callback is called exactly once per run.
        callback.onResult(programme);
    }
}
