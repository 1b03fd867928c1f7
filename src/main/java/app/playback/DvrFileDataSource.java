/*
 * Reads a recording stored on an HTSP server as a media3 data source. The constructor takes the
 * HTSP transport from the backend. open parses a recording id from the URI, opens a remote file
 * stream, seeks to the requested position and works out how many bytes remain. read then serves
 * bytes until that count reaches zero, and close ends the transfer.
 */
package app.playback;

import android.net.Uri;

import app.epg2.EpgSource;
import app.ixvevik.HtspBackend;
import app.ixvevik.HtspClient;
import app.ixvevik.HtspConnection;
import app.ixvevik.HtspFileInputStream;

import java.io.IOException;

public class DvrFileDataSource extends androidx.media3.datasource.BaseDataSource {

    /**
     * Taken from the backend's downloader in the constructor; null for any other kind of source,
     * in which case open opens no file stream.
     */
    public final HtspClient dvrSource;
    public HtspFileInputStream dvrFile;
    public Uri uri;
    /**
     * Once open returns this is never negative, because open throws otherwise; read caps each
     * request by it and reports end of input when it reaches zero.
     */
    public long bytesRemaining;
    public boolean opened;

    public DvrFileDataSource(final EpgSource source) {
        // true marks this as a network source for the transfer listener events.
        super(true);

        // Use the HTSP client of the backend, if any
        dvrSource = source instanceof HtspBackend
                ? ((HtspConnection) source.httpDownloader).transport : null;
    }

    @Override
    public final Uri getUri() {
        return uri;
    }

    @Override
    public final void close() throws IOException {
        try {
            if (dvrFile != null) {
                dvrFile.close();
            }
        } finally {
            // Done in finally so a failing stream close still leaves the source closed; the opened
            // flag keeps transferEnded from firing twice or without a matching transferStarted.
            dvrFile = null;
            if (opened) {
                opened = false;
                transferEnded(); // Emit transfer ended event
            }
        }
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        if (length == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return -1;
        } else {
            // The cap keeps the int cast in range, since the minimum never exceeds length; e.g. a
            // request for 8192 with 3000 remaining asks the file for 3000.
            final int read = dvrFile.read(buffer, offset, (int) Math.min(length, bytesRemaining));
            if (read > 0) {
                bytesRemaining -= read;
                bytesTransferred(read); // Emit bytes transferred
            }
            return read;
        }
    }

    @Override
    public long open(final androidx.media3.datasource.DataSpec dataSpec) throws IOException {

        // Emit transfer initialized
        transferInitializing(dataSpec);

        // Assign values
        uri = dataSpec.uri;
        final long position = dataSpec.position;
        bytesRemaining = dataSpec.length;

        // The fourth path segment must be a decimal recording id; it is formatted into the
        // dvrfile/<id> path that the HTSP file stream opens.
        if (dvrSource != null) {

            // Parse recording id from URL
            final String recordingId = dataSpec.uri.getPathSegments().get(3);

            // Open DVR file stream
            dvrFile = new HtspFileInputStream(dvrSource,
                    String.format("dvrfile/%d", Long.parseLong(recordingId)));

            // Seek to start offset
            if (position > 0) {
                // The seek comes before the length update, so the length derived below is measured
                // from this position.
                dvrFile.seek(false, position);
            }

            // Update payload length
            if (bytesRemaining == -1) {
                // An unknown requested length (-1) becomes the server's file size minus the start:
                // a 1000-byte file opened at 200 gives 800. If the size is unknown too,
                // bytesRemaining stays -1 and the check below throws.
                if (dvrFile.fileSize != null && dvrFile.fileSize != -1L) {
                    bytesRemaining = dvrFile.fileSize - position;
                }
            }
        }

        // Check file stream state
        if (bytesRemaining < 0) {
            throw new IOException("Cannot read empty file");
        }

        // Assign state
        opened = true;

        // Emit transfer started
        transferStarted(dataSpec);

        // Return content length
        return bytesRemaining;
    }
}
