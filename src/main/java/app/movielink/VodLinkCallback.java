package app.movielink;

import android.util.Log;

import java.io.Closeable;

import com.google.gson.Gson;

import okhttp3.ResponseBody;

import api.response.StreamLinkResponse;
import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;

/**
 * Kind 5 of the merged class app.epg.CallbackAdapter: reads the portal's create_link answer for a
 * movie or episode and hands the stream URL to the callback.
 */
public final class VodLinkCallback implements EpgSource.StreamProgressListener {
    public final ResultCallback callback;

    /**
     * The provider argument is not stored. Only the callback is kept.
     */
    public VodLinkCallback(StalkerProvider provider, ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onStreamProgress(Closeable closeable, int i) {
        Programme result = null;
        // Any failure while reading or parsing is logged and swallowed, so control always reaches
        // onResult.
        try {
            if (closeable instanceof ResponseBody) {
                String json = ((ResponseBody) closeable).string();
                StreamLinkResponse resp = new Gson().fromJson(json, StreamLinkResponse.class);
                if (resp != null && resp.getPayload() != null && resp.getPayload().getCmd() != null) {
                    result = new Programme((String) null, StalkerProvider.extractUrl(resp.getPayload().getCmd()));
                }
            }
        } catch (Exception ex) {
            Log.e("ri.b", "Unhandled exception when getting series stream details", ex);
        }
        // The callback gets exactly one result. It is null when the answer is not a response body
        // or the payload chain is missing.
        callback.onResult(result);
    }
}
