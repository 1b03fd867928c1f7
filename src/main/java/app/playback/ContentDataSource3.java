package app.playback;

import android.net.Uri;

import app.settings2.UriStorage;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ContentDataSource3 extends androidx.media3.datasource.BaseDataSource {

    public static final class Factory implements androidx.media3.datasource.DataSource.Factory {
        public UriStorage storage;

        /**
         * storage is passed on only when set; otherwise opening the source fails.
         */
        @Override
        public androidx.media3.datasource.DataSource createDataSource() {
            ContentDataSource3 dataSource = new ContentDataSource3();
            if (storage != null) {
                dataSource.storage = storage;
            }
            return dataSource;
        }
    }

    public Uri uri;
    public InputStream inputStream;
    public long bytesRemaining;
    public boolean opened;

    public UriStorage storage;

    public ContentDataSource3() {
        super(/* isNetwork= */ true);
    }

    /**
     * Opens the stream named by the URI's last path segment and skips to the requested position. A
     * length of -1 means "to the end": total 1000, position 200 gives 800. A negative remainder
     * means the position is past the end. Every failure is rethrown as IOException.
     */
    @Override
    public long open(androidx.media3.datasource.DataSpec dataSpec) throws IOException {
        try {
            final Uri uri = dataSpec.uri;
            final long position = dataSpec.position;
            this.uri = uri;

            transferInitializing(dataSpec);
            inputStream = storage.openSharedInputStream(this.uri.getLastPathSegment());
            com.google.common.io.ByteStreams.skipFully(inputStream, position);
            long length = dataSpec.length;
            if (length == -1L) {
                length = storage.getLength() - position;
            }
            bytesRemaining = length;
            if (bytesRemaining < 0) {
                throw new EOFException();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }

        // opened is set only after a successful open, so close reports a transfer end only for
        // opened sources.
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    /**
     * Returns -1 when not opened or when nothing is left, and 0 for a zero-length request. Reads
     * are capped at bytesRemaining.
     */
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (!opened) {
            return -1;
        }
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return -1;
        }

        int bytesRead;
        try {
            bytesRead = inputStream.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        } catch (IOException e) {
            throw new IOException(e);
        }
        if (bytesRead > 0) {
            bytesRemaining -= bytesRead;
            bytesTransferred(bytesRead);
        }
        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * The stream is dropped and the end is reported even if closing the stream throws.
     */
    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
