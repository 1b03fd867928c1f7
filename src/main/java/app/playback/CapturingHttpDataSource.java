/*
 * Passes reads through unchanged while keeping a copy of each opened URI's bytes in a
 * caller-supplied table of streams. open adds a ByteArrayOutputStream for the URI unless the table
 * already has an entry, and read appends each chunk to that URI's stream, holding the table's
 * monitor for every access.
 */
package app.playback;

import android.net.Uri;

import androidx.media3.datasource.HttpDataSource;

import app.epg2.EpgSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

// Copies every byte read into the stream registered for the current URI
public final class CapturingHttpDataSource extends ItemListFragment {
    /**
     * Owned by the caller, and an entry already present, such as a
     * PlayerCacheController.DecryptingStream, is kept rather than replaced.
     */
    public final Hashtable<Uri, OutputStream> outputStreams;
    public Uri currentUri;

    public CapturingHttpDataSource(EpgSource request, Hashtable<Uri, OutputStream> outputStreams) {
        super(request);
        this.outputStreams = outputStreams;
    }

    @Override
    public long open(androidx.media3.datasource.DataSpec dataSpec) throws java.io.IOException {
        // Later reads append to this URI's entry, so a new open moves capture to the new URI.
        currentUri = dataSpec.uri;

        synchronized (outputStreams) {
            if (!outputStreams.containsKey(currentUri)) {
                outputStreams.put(currentUri, new ByteArrayOutputStream());
            }
        }

        return super.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws java.io.IOException {
        int read = super.read(buffer, offset, readLength);
        // Zero or -1 at end of input writes nothing.
        if (read > 0) {
            synchronized (outputStreams) {
                // Only these two stream types receive bytes; any other entry is skipped.
                if (outputStreams.get(currentUri) instanceof ByteArrayOutputStream) {
                    ((ByteArrayOutputStream) outputStreams.get(currentUri)).write(buffer, offset, read);
                } else if (outputStreams.get(currentUri) instanceof PlayerCacheController.DecryptingStream) {
                    ((PlayerCacheController.DecryptingStream) outputStreams.get(currentUri)).write(buffer, offset, read);
                }
            }
        }
        return read;
    }
}
