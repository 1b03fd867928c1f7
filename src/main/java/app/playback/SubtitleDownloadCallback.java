package app.playback;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.tasks.EventTask;
import se.quanotec.sparkle.DownloadListener;

/**
 * Saves a downloaded subtitle file and reports the result to listener on the main handler.
 */
public final class SubtitleDownloadCallback implements lf.f_2 {
    public final SubtitleClient client;
    public final DownloadListener listener;
    public final File outputFile;

    public SubtitleDownloadCallback(SubtitleClient parent, DownloadListener listener, File outputFile) {
        this.client = parent;
        this.listener = listener;
        this.outputFile = outputFile;
    }

    /**
     * Network failure posts event 4 to the listener.
     */
    @Override
    public void b(lf.e_2 call, IOException e) {
        client.mainHandler.post(new EventTask(4, listener));
    }

    @Override
    public void a(lf.e_2 call, lf.d0_2 response) throws IOException {
        File file = outputFile;
        Handler handler = client.mainHandler;

        // The body is closed on both the success and failure branches.
        try (lf.e0_2 responseBody = response.y) {
            if (response.H && responseBody != null) {
                // Overwrites the file in 8 KiB chunks. A write error propagates, and no event is
                // posted.
                try (OutputStream os = new FileOutputStream(file);
                     InputStream is = responseBody.d().v0()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
                // Read created file and forward information
                ArrayList readLanguages = SubtitleClient.readLanguages(file);
                // Languages are read only after the output stream is closed, so the whole file is
                // on disk.
                handler.post(new androidx.fragment.app.h_2(listener, 3, readLanguages));
            } else {
                // Posted for an unsuccessful response or one without a body.
                handler.post(new androidx.fragment.app.i_2(6, listener));
            }
        }
    }
}
