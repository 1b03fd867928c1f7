/*
 * Runnable that asks an EpgSource to write the named file's content to the given pipe-backed
 * output stream, supplying the context and a fixed integer argument of 5000.
 */
package app.epg2;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class OutputWriterTask implements Runnable {
    public final EpgSource backend;
    public final Context context;
    public final String fileName;
    public final ParcelFileDescriptor.AutoCloseOutputStream outputStream;

    public OutputWriterTask(EpgSource backend, Context context, String fileName, ParcelFileDescriptor.AutoCloseOutputStream outputStream) {
        this.backend = backend;
        this.context = context;
        this.fileName = fileName;
        this.outputStream = outputStream;
    }

    @Override
    public final void run() {
        Integer defaultTimeMs = 5000;
        // An IOException from the write is dropped, so the task ends silently and nobody learns of
        // the failure.
        try {
            backend.writeStream(context, fileName, outputStream, defaultTimeMs);
        } catch (IOException e) {
        }
    }
}
