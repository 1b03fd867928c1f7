/*
 * Serves player reads from a TimeshiftBuffer used as a ring file. open resets the counters and
 * reports the transfer as started. read loops until the distance from readPos to writePos covers
 * the request, copies bytes from the buffer's stream and advances readPos modulo capacity. close
 * reports the end of the transfer; the shared positions and stream are used under
 * TimeshiftBuffer.LOCK.
 */
package app.playback;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

public class SmbDataSource extends BaseDataSource {
    public final TimeshiftBuffer shared;
    public boolean opened;
    public Uri uri;
    public long contentLength;
    public long bytesRead;

    public SmbDataSource(TimeshiftBuffer shared) {
        // The isNetwork flag passed to BaseDataSource is true only when the buffer's URI has the
        // smb scheme.
        super("smb".equals(Uri.parse(shared.uri).getScheme()));
        this.shared = shared;
    }

    @Override
    public final void close() {
        uri = null;
        // The opened flag pairs transferEnded with the one transferStarted call, so a second close
        // reports nothing.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        uri = dataSpec.uri;
        bytesRead = 0;
        // Any requested position is dropped; data always comes from the buffer's current readPos,
        // not from an offset.
        if (dataSpec.position > 0) dataSpec = new DataSpec(dataSpec.uri, 0, dataSpec.length);
        transferInitializing(dataSpec);
        contentLength = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : C.LENGTH_UNSET;
        opened = true;
        transferStarted(dataSpec);
        return contentLength;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length)
            throws HttpDataSource.HttpDataSourceException, EOFException {
        if (length == 0) return 0;
        if (contentLength != C.LENGTH_UNSET) {
            long remaining = contentLength - bytesRead;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            // Clamps the request to the bytes left of a known length, e.g. length 4096 with 1000
            // remaining reads 1000.
            length = (int) Math.min(length, remaining);
        }

        int bytes = 0;
        if (shared.closed) {
            bytes = -1;
        } else if (length != 0) {
            bytes = -1;
            // Wait until the buffer holds enough data for the request
            while (bytes == -1 && !shared.closed) {
                // The lock is taken per attempt, and each continue releases it before retrying, so
                // other holders of the lock can run between retries.
                synchronized (TimeshiftBuffer.LOCK) {
                    try {
                        // writePos behind readPos means the writer has wrapped. Example: capacity
                        // 1000, readPos 900, writePos 100 gives 100 tail bytes plus 100 head
                        // bytes, so at most 200 can be read.
                        if (shared.writePos < shared.readPos) {
                            long wrapBytes = shared.capacity - shared.readPos;
                            if (length > wrapBytes + shared.writePos) continue;

                            if (length <= wrapBytes) { // just from one position
                                // Besides the ring distance, it waits until the file stream itself
                                // reports enough bytes available.
                                if (length > ((FileInputStream) shared.stream).available()) continue;
                                bytes = shared.stream.read(buffer, offset, length);
                            } else { // from two positions
                                int pos = 0;
                                if (wrapBytes > 0) pos = shared.stream.read(buffer, offset, (int) wrapBytes);
                                ((FileInputStream) shared.stream).getChannel().position(0);
                                bytes = pos + shared.stream.read(buffer, offset + pos, length - pos);
                            }
                        } else {
                            if (length > shared.writePos - shared.readPos) continue;
                            bytes = shared.stream.read(buffer, offset, length);
                            if (bytes == -1) {
                                // For a stream other than a FileInputStream that hits end of input
                                // while the writer is more than 512 KiB ahead, discardBefore is
                                // called and the read is retried.
                                if (!(shared.stream instanceof FileInputStream) &&
                                        shared.readPos + (512 * 1024) < shared.writePos) {
                                    shared.discardBefore(shared.readPos);
                                    continue;
                                }
                            }
                        }
                        if (bytes > 0)
                            shared.readPos = (shared.readPos + bytes) % shared.capacity;
                    } catch (IOException ex) {
                        throw new HttpDataSource.HttpDataSourceException(new IOException(ex),
                                null, HttpDataSource.HttpDataSourceException.TYPE_READ);
                    } catch (Exception ex) {
                        // Checks the exception's cause chain, not the exception itself. If an
                        // InterruptedException is found, the exception is swallowed and the loop
                        // goes on while the buffer is open; otherwise it becomes a read error.
                        Throwable re = ex;
                        do {
                            if ((re = re.getCause()) instanceof InterruptedException) break;
                        } while (re != null);
                        if (re == null) {
                            throw new HttpDataSource.HttpDataSourceException(new IOException(ex),
                                    null, HttpDataSource.HttpDataSourceException.TYPE_READ);
                        }
                    }
                }
            }
        }

        if (bytes == -1) {
            // Running out of data with a known length is an error, while an unbounded read just
            // reports end of input.
            if (contentLength != C.LENGTH_UNSET) throw new EOFException();
            return C.RESULT_END_OF_INPUT;
        }

        bytesRead += bytes;
        bytesTransferred(bytes);
        return bytes;
    }

    @Override
    public final Uri getUri() {
        return uri;
    }
}
