/*
 * Works out which VOD file to play from a JSON response, then asks the provider to play it. The
 * result goes to the stored callback. When the response gives no usable file it falls back to the
 * stored uri, and a failure at that point reports null.
 */
package app.movielink;

import android.util.Log;

import java.io.Closeable;

import com.google.gson.Gson;

import okhttp3.ResponseBody;

import api.response.FilesPageResponse;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

public final class MovieLinkCallback implements EpgSource.StreamProgressListener
{
    public final StalkerProvider linkCreator;
    public final ResultCallback callback;
    public final String uri;

    public MovieLinkCallback(String uri, StalkerProvider linkCreator, ResultCallback callback)
    {
        this.linkCreator = linkCreator;
        this.callback = callback;
        this.uri = uri;
    }

    /**
     * The percentage is not used. Only the connection is read, and only when it is a ResponseBody.
     */
    @Override
    public void onStreamProgress(Closeable connection, int percentage) {
        String command = null;

        try {
            if (connection instanceof ResponseBody) {
                Gson parser = new Gson();
                // string() reads the whole body, so the response can be read only once.
                String json = ((ResponseBody) connection).string();
                final FilesPageResponse filePageResponse = parser.fromJson(json, FilesPageResponse.class);
                if (filePageResponse != null && filePageResponse.getPayload() != null &&
                        filePageResponse.getPayload().getData() != null && filePageResponse.getPayload().getData().size() > 0) {
                    // Uses the first data entry only. An id of 42 gives "/media/file_42.mpg".
                    command = "/media/file_" + filePageResponse.getPayload().getData().get(0).getId()
                            + ".mpg";
                }
            }
        }
        catch (Exception e) {
            // A parse failure leaves command null, so the fallback below still runs.
            Log.e("ri.b", "Unhandled exception when getting movie file details", e);
        }

        try {
            if (command != null) {
                this.linkCreator.playVodCommand(command, this.callback);
            } else {
                // fall back to the stored uri without its 6-character prefix
                this.linkCreator.playVodCommand(this.uri.substring(6), this.callback);
            }
        } catch (Exception e) {
            // This also covers a uri shorter than six characters, where substring throws, and the
            // caller then receives null.
            Log.e("ri.b", "Unhandled exception when creating movie link", e);
            this.callback.onResult(null);
        }
    }
}
