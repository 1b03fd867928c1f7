/*
 * Reads a file from the server as an InputStream by sending fileOpen, fileSeek, fileRead and
 * fileClose requests over a shared HtspClient. The constructor opens the file and keeps its id and
 * size. read fetches up to 1 MiB per fileRead into buffer and hands it out in pieces, seek
 * discards that buffer and moves position, and close releases the id. Each request blocks the
 * calling thread for up to the client's response timeout.
 */
package app.ixvevik;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class HtspFileInputStream extends InputStream {
    public final HtspClient client;
    public final Long fileId;
    public final Long fileSize;
    /**
     * Server-side offset after the last fetch, that is, bytes requested so far, not bytes handed
     * to the caller; buffer may still hold some of them.
     */
    public long position;
    /**
     * Data from the last fileRead not yet returned; null after a seek.
     */
    public ByteBuffer buffer;

    public HtspFileInputStream(HtspClient client, String file) throws IOException {
        if(client == null || file == null) {
            throw new IllegalArgumentException();
        }

        this.client = client;

        FileOpenRequest request = new FileOpenRequest("fileOpen");
        request.put(file, "file");

        // Blocks until the server answers; null means no answer came before the timeout.
        final HtspMessage response = client.request(request);

        if(response == null) {
            throw new IOException("Error while opening file");
        }

        // An error field means the server refused the path.
        if(response.fields.containsKey("error")) {
            throw new FileNotFoundException("Error while opening file: " + response.getString("error"));
        }

        if(!response.fields.containsKey("id")) {
            throw new IOException("Could not get file handle");
        }

        fileId = response.getLong("id");
        fileSize = response.getLong("size");

        response.getLong("mtime");
    }

    /**
     * abs true sends SEEK_SET and stores the returned offset. abs false sends SEEK_CUR and also
     * stores the returned offset, which is the new absolute position.
     */
    public long seek(boolean abs, long pos) throws IOException {
        FileSeekRequest request = new FileSeekRequest("fileSeek");
        request.put(fileId, "id");
        request.put(pos, "offset");
        request.put(abs ? "SEEK_SET" : "SEEK_CUR", "whence");

        final HtspMessage response = client.request(request);

        if(response == null) {
            throw new IOException("Unable to seek in file");
        }

        if(!response.fields.containsKey("offset")) {
            throw new IOException("Could not get new file offset");
        }

        long newPosition = response.getLong("offset");
        // Buffered bytes belong to the old offset, so they are dropped and the next read fetches
        // from the new one.
        buffer = null;

        if(abs) {
            position = newPosition;
        } else {
            position = newPosition;
        }

        return newPosition;
    }

    /**
     * Releases the server-side handle before closing the stream.
     */
    public void close() {
        if(fileId != null) {
            FileCloseRequest request = new FileCloseRequest("fileClose");
            request.put(fileId, "id");
            client.request(request);
        }

        try {
            super.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Masked to 0–255 so a 0xFF byte is not mistaken for end of stream (-1).
     */
    public int read() {
        byte b[] = new byte[1];
        int count = read(b, 0, 1);
        return count < 0 ? -1 : b[0] & 0xFF;
    }

    public synchronized void reset() throws IOException {
        seek(true, 0);
    }

    /**
     * Moves relative to the server's current offset and returns the requested count, not a value
     * taken from the reply.
     */
    public long skip(long byte_offset) throws IOException {
        seek(false, byte_offset);
        return byte_offset;
    }

    public int read(byte[] bytes, int offset, int count) {
        try {
            // End of file comes only once position has reached fileSize and nothing buffered is
            // left.
            if((fileSize == position) && (buffer == null || !buffer.hasRemaining())) {
                return -1;
            }

            if((buffer == null) || !buffer.hasRemaining()) {
                // Example: fileSize 1500000 and position 1048576 request 451424 bytes; a size of
                // -1 always requests a full 1 MiB.
                long read_len = fileSize != -1 ? Math.min(1048576, fileSize - position) : 1048576;
                FileReadRequest request = new FileReadRequest("fileRead");
                request.put(fileId, "id");
                request.put(read_len, "size");

                final HtspMessage response = client.request(request);

                if(response == null) {
                    throw new IOException("Unable to read file");
                }

                if(!response.fields.containsKey("data")) {
                    throw new IOException("Could not get file data");
                }

                byte[] buf = response.getBytes2("data");

                // position grows by what the server actually returned, which may be less than was
                // asked.
                position += buf.length;
                buffer = ByteBuffer.wrap(buf);
            }

            // An empty data field leaves nothing to hand out, so it is reported as end of stream.
            if(!buffer.hasRemaining()) {
                return -1;
            }

            // Returns at most what is buffered, so one call never spans two fileRead requests.
            int read = Math.min(count, buffer.remaining());
            buffer.get(bytes, offset, read);

            return read;
        } catch (IOException e) {
            // This read cannot declare IOException, so the exception is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
