/*
 * Saves a downloaded response body to outputFile, reads the languages back from it, and reports
 * them through the client's Handler, so the listener runs on that handler's thread. A network
 * failure, a non-success status or a missing body each deliver null instead of a list.
 */
package app.playback;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.playback.SubtitleClient.LanguagesCallback;

public final class SubtitleDownloadCallback implements okhttp3.Callback {
    public final SubtitleClient client;
    public final LanguagesCallback listener;
    public final File outputFile;

    public SubtitleDownloadCallback(SubtitleClient parent, LanguagesCallback listener, File outputFile) {
        this.client = parent;
        this.listener = listener;
        this.outputFile = outputFile;
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        // The exception itself is dropped; the listener learns of the failure only through null.
        client.handler.post(() -> listener.onLanguagesLoaded(null));
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        File file = outputFile;
        Handler handler = client.handler;

        // The body is closed on every path. If copying or reading throws, the exception propagates
        // and the listener is not called.
        try (okhttp3.ResponseBody responseBody = response.body()) {
            if (response.isSuccessful() && responseBody != null) {
                // Overwrites the file in 8 KB chunks, so the whole body is never held in memory.
                // Both streams are closed before the file is read back.
                try (OutputStream os = new FileOutputStream(file);
                     InputStream is = responseBody.byteStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
                // Read created file and forward information
                ArrayList readLanguages = SubtitleClient.readLanguages(file);
                handler.post(() -> listener.onLanguagesLoaded(readLanguages));
            } else {
                handler.post(() -> listener.onLanguagesLoaded(null));
            }
        }
    }
}
