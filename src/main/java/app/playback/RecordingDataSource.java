/*
 * Wraps a delegate HTTP data source so that each byte read is also copied into the per-URI table
 * shared with PlayerCacheController. open registers a plain buffer for a new URI, and read appends
 * to whichever buffer type is registered. close first parses a buffered DASH manifest or HLS
 * playlist, so buildRequest can find segment IVs and keys.
 */
package app.playback;

import android.net.Uri;
import android.util.Log;

import androidx.media3.datasource.HttpDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public final class RecordingDataSource extends DelegatingHttpDataSource {

    /**
     * Entries may be buffer types registered before the request; open adds a plain
     * ByteArrayOutputStream only when the URI has none.
     */
    public final Hashtable<Uri, OutputStream> streams;
    /**
     * Set by open and used by read and close to find the buffer; a null DataSpec leaves the
     * previous URI in place.
     */
    public Uri currentUri;

    public RecordingDataSource(final okhttp3.OkHttpClient client,
                               final HttpDataSource.RequestProperties callbacks,
                               final String dvrUrl, final Hashtable<Uri, OutputStream> streams) {
        super(callbacks, dvrUrl, client);

        // Assign local variables
        this.streams = streams;
    }

    @Override
    public final void close() throws HttpDataSource.HttpDataSourceException {
        // The manifest is parsed under the buffer's own lock, the one its writes take; a parse
        // failure is logged and any earlier manifest is kept.
        if (streams.get(currentUri) instanceof PlayerCacheController.ManifestBuffer) {
            final PlayerCacheController.ManifestBuffer temp =
                    (PlayerCacheController.ManifestBuffer) streams.get(currentUri);

            synchronized (temp) {
                if (temp.buffer != null && temp.buffer.size() > 0) {
                    try {
                        temp.manifest = new androidx.media3.exoplayer.dash.manifest.DashManifestParser()
                                .parse(temp.uri, new ByteArrayInputStream(temp.buffer.toByteArray()));
                    } catch (final IOException ex) {
                        Log.e("th.k0", "Error while parsing manifest", ex);
                    }
                }
            }
        } else if (streams.get(currentUri) instanceof PlayerCacheController.PlaylistBuffer) {
            ((PlayerCacheController.PlaylistBuffer) streams.get(currentUri)).parsePlaylist();
        }
        // Parsing is done before the delegate connection is closed.
        super.close(); // Disconnect connection
    }

    @Override
    public final long open(final androidx.media3.datasource.DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {

        // Assign values
        if (dataSpec != null) {
            this.currentUri = dataSpec.uri;
        }

        // Prepare stream
        synchronized (streams) {
            // Check and put both run under the table lock, and an entry registered for this URI,
            // such as a ManifestBuffer or PlaylistBuffer, is never replaced.
            if (!streams.containsKey(currentUri)) {
                streams.put(currentUri, new ByteArrayOutputStream());
            }
        }
        return delegate.open(dataSpec);
    }

    @Override
    public final int read(final byte[] buffer, final int offset, final int readLength)
            throws HttpDataSource.HttpDataSourceException {
        final int read = delegate.read(buffer, offset, readLength);

        // Check if data exists
        if (read > 0) {
            synchronized (streams) {
                if (streams.containsKey(currentUri)) {
                    // Dispatch goes by concrete type; the controller's buffer classes extend
                    // OutputStream, not ByteArrayOutputStream, so the first branch only matches
                    // entries created by open.
                    if (streams.get(currentUri) instanceof ByteArrayOutputStream) {
                        ((ByteArrayOutputStream) streams.get(currentUri)).write(buffer, offset,
                                read);
                    } else if (streams.get(currentUri) instanceof PlayerCacheController.ManifestBuffer) {
                        ((PlayerCacheController.ManifestBuffer) streams.get(currentUri)).write(buffer, offset, read);
                    } else if (streams.get(currentUri) instanceof PlayerCacheController.PlaylistBuffer) {
                        ((PlayerCacheController.PlaylistBuffer) streams.get(currentUri)).write(buffer, offset, read);
                    } else if (streams.get(currentUri) instanceof PlayerCacheController.SegmentBuffer) {
                        ((PlayerCacheController.SegmentBuffer) streams.get(currentUri)).write(buffer, offset, read);
                    } else if (streams.get(currentUri) instanceof PlayerCacheController.DecryptingStream) {
                        ((PlayerCacheController.DecryptingStream) streams.get(currentUri)).write(buffer, offset, read);
                    }
                }
            }
        }

        // Return buffer size
        return read;
    }
}
