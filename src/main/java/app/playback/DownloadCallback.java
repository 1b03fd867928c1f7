package app.playback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Answer of an OpenSubtitles download request for fileId. The answer names a link; the file
 * behind it is saved to outputFile and listener gets 1 with it. 406 reports 3 (quota exceeded),
 * 401 reports 4 (unauthorized), anything else 2. Results are posted on the client's handler.
 */
public final class DownloadCallback implements okhttp3.Callback {
    public final SubtitleClient client;
    public final SubtitleClient.OnFetchListener listener;
    public final File outputFile;
    public final int fileId;

    public DownloadCallback(SubtitleClient client, SubtitleClient.OnFetchListener listener, File outputFile, int fileId) {
        this.client = client;
        this.listener = listener;
        this.outputFile = outputFile;
        this.fileId = fileId;
    }

    private void post(int result, File file) {
        client.handler.post(() -> listener.onResult(result, file != null ? new SubtitleClient.CachedFile(file) : null));
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        post(2, null);
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        try (okhttp3.ResponseBody body = response.body()) {
            if (response.code() == 406) {
                post(3, null);
                return;
            }
            if (response.code() == 401) {
                post(4, null);
                return;
            }
            if (!response.isSuccessful() || body == null) {
                post(2, null);
                return;
            }
            JsonObject answer = JsonParser.parseString(body.string()).getAsJsonObject();
            String link = answer.has("link") && !answer.get("link").isJsonNull() ? answer.get("link").getAsString() : null;
            if (link == null) {
                post(2, null);
                return;
            }
            okhttp3.Request request = new okhttp3.Request.Builder().url(link).build();
            try (okhttp3.Response fileResponse = client.client.newCall(request).execute()) {
                okhttp3.ResponseBody fileBody = fileResponse.body();
                if (!fileResponse.isSuccessful() || fileBody == null) {
                    post(2, null);
                    return;
                }
                try (OutputStream os = new FileOutputStream(outputFile); InputStream is = fileBody.byteStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            post(1, outputFile);
        } catch (IOException | RuntimeException e) {
            // A partly written file would pass as cached next time.
            outputFile.delete();
            post(2, null);
        }
    }
}
