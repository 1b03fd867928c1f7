package episodes;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Closeable;

import okhttp3.ResponseBody;

import api.response.FilesPageResponse;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.movielink.StalkerProvider;

/**
 * Reads the file list of one episode of a VOD series and asks the portal for a link to its first
 * file. Without a file the callback gets null.
 */
public final class VodEpisodeLinkCallback implements EpgSource.StreamProgressListener {
    public final StalkerProvider provider;
    public final String seriesId;
    public final ResultCallback callback;

    public VodEpisodeLinkCallback(StalkerProvider provider, String seriesId, ResultCallback callback) {
        this.provider = provider;
        this.seriesId = seriesId;
        this.callback = callback;
    }

    @Override
    public final void onStreamProgress(Closeable connection, int status) {
        String command = null;
        try {
            if (connection instanceof ResponseBody) {
                FilesPageResponse files = new Gson().fromJson(((ResponseBody) connection).string(), FilesPageResponse.class);
                if (files != null && files.getPayload() != null && files.getPayload().getData() != null && files.getPayload().getData().size() > 0) {
                    command = "/media/file_" + files.getPayload().getData().get(0).getId() + ".mpg";
                }
            }
        } catch (Exception e) {
            Log.e("ri.b", "Unhandled exception when getting episode file details", e);
        }
        if (command == null) {
            callback.onResult(null);
            return;
        }
        provider.playVodCommand(command, callback);
    }
}
