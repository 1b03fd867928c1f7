package app.playback;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import app.epg2.EpgSource;
import app.ixvevik.HtspConnection;
import app.ixvevik.HtspMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The HTSP subscription data source: an htsp://source/<id>/session/<subscriptionId> URI reads the
 * payloads of the muxpkt messages the server sends for that subscription, in order, as one live
 * stream (the connection queues them from the subscription's start, see deliver). Recording URIs
 * read the server's file, as DvrFileDataSource does.
 */
public class ItemListFragment extends DvrFileDataSource {
    /** A live stream that sends nothing for this long has failed. */
    public static final long READ_TIMEOUT_MS = 15000L;

    public final HtspConnection connection;
    public LinkedBlockingQueue<byte[]> packets;
    public ByteBuffer current;

    public ItemListFragment(EpgSource source) {
        super(source);
        connection = dvrSource != null ? (HtspConnection) source.httpDownloader : null;
    }

    /**
     * Called by the connection for its subscription messages: queues each muxpkt payload under
     * its subscription; a skip (after a seek) drops what was queued; a stop ends the stream.
     */
    public static void deliver(HtspConnection connection, HtspMessage message) {
        Long id = message.getLong("subscriptionId");
        synchronized (connection.subscriptions) {
            LinkedBlockingQueue<byte[]> queue = connection.subscriptions.get(id);
            if (queue == null && !"subscriptionStop".equals(message.getString("method"))) {
                connection.subscriptions.put(id, queue = new LinkedBlockingQueue<>());
            }
            switch (message.getString("method")) {
                case "muxpkt":
                    if (message.getBytes2("payload") != null) queue.add(message.getBytes2("payload"));
                    break;
                case "subscriptionSkip":
                    queue.clear();
                    break;
                case "subscriptionStop":
                    if (connection.subscriptions.remove(id) != null) queue.add(new byte[0]);
                    break;
            }
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        if (connection == null || dataSpec.uri.getPathSegments().size() < 4
                || !"session".equals(dataSpec.uri.getPathSegments().get(2))) {
            packets = null;
            return super.open(dataSpec);
        }
        transferInitializing(dataSpec);
        uri = dataSpec.uri;
        Long id = Long.parseLong(dataSpec.uri.getPathSegments().get(3));
        synchronized (connection.subscriptions) {
            packets = connection.subscriptions.get(id);
            if (packets == null) {
                connection.subscriptions.put(id, packets = new LinkedBlockingQueue<>());
            }
        }
        current = null;
        opened = true;
        transferStarted(dataSpec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (packets == null) {
            return super.read(buffer, offset, length);
        }
        if (length == 0) {
            return 0;
        }
        while (current == null || !current.hasRemaining()) {
            byte[] next;
            try {
                next = packets.poll(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            if (next == null) {
                throw new IOException("No data from subscription " + uri.getLastPathSegment());
            }
            if (next.length == 0) {
                packets.add(next);
                return C.RESULT_END_OF_INPUT;
            }
            current = ByteBuffer.wrap(next);
        }
        int read = Math.min(length, current.remaining());
        current.get(buffer, offset, read);
        bytesTransferred(read);
        return read;
    }
}
