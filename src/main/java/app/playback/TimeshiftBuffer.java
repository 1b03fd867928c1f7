package app.playback;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.epg2.EpgSource;
import app.settings.TvSettings;
import app.settings2.UriStorage;
import se.quanotec.sparkle.R;

/**
 * The local timeshift buffer: the file "timeshift" in the source's timeshift location
 * ("<id>_timeshift_location": a local folder, an SMB share or a SAF location). The capturing
 * player writes the live stream into it and SmbDataSource reads it back; readPos, writePos and
 * stream are moved only under LOCK. In a local folder the file is a ring of capacity bytes;
 * elsewhere it is written in sequence. segments maps the wall-clock time a chunk was written to
 * its offset, for seeking and for the distance to live.
 */
public final class TimeshiftBuffer extends OutputStream {
    public static final Object LOCK = new Object();
    public static final String FILE_NAME = "timeshift";
    /**
     * Ring size in a local folder, lowered to 80% of the free space when that is smaller.
     */
    public static final long LOCAL_CAPACITY = 1024L * 1024L * 1024L;
    /**
     * Less free space than this refuses the buffer.
     */
    public static final long MIN_FREE_SPACE = 50L * 1024L * 1024L;
    /**
     * At most one segment is recorded per interval.
     */
    public static final long SEGMENT_INTERVAL_MS = 1000L;

    public final String uri;
    public final String streamUrl;
    public final long capacity;
    public final List<Segment> segments = new ArrayList<>();
    public final UriStorage storage;
    public volatile boolean closed;
    public long readPos;
    public long writePos;
    public InputStream stream;
    public RandomAccessFile ringFile;
    public OutputStream output;

    public TimeshiftBuffer(Context context, EpgSource source) throws IOException {
        String location = new TvSettings(context).getTimeshiftLocation(source.providerId);
        if (location == null || location.isEmpty()) {
            throw new IOException(context.getString(R.string.notification_timeshift_error_unavailable));
        }
        this.uri = location;
        this.storage = new UriStorage(context, location);
        if (UriStorage.isLocalFile(location)) {
            String path = location.startsWith("file:") ? Uri.parse(location).getPath() : location;
            File folder = new File(path);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException(context.getString(R.string.notification_timeshift_error_unavailable));
            }
            long free = folder.getUsableSpace();
            if (free < MIN_FREE_SPACE) {
                throw new IOException("Out of disk space");
            }
            this.capacity = Math.min(LOCAL_CAPACITY, free / 5 * 4);
            File file = new File(folder, FILE_NAME);
            this.ringFile = new RandomAccessFile(file, "rw");
            ringFile.setLength(0);
            this.stream = new FileInputStream(file);
            this.streamUrl = Uri.fromFile(file).toString();
        } else {
            this.capacity = Long.MAX_VALUE;
            this.output = storage.openOutputStream(FILE_NAME);
            if (output == null) {
                throw new IOException(context.getString(R.string.notification_timeshift_error_unavailable));
            }
            this.stream = storage.openSharedInputStream(FILE_NAME);
            if (stream == null) {
                output.close();
                throw new IOException(context.getString(R.string.notification_timeshift_error_unavailable));
            }
            this.streamUrl = location + "/" + FILE_NAME;
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    /**
     * Appends at writePos. In the ring, data that is overwritten before it was read is lost: the
     * read position then moves to the oldest byte still held.
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("Timeshift buffer closed");
        }
        synchronized (LOCK) {
            addSegment(writePos);
            if (ringFile == null) {
                output.write(buffer, offset, length);
                output.flush();
                writePos += length;
                return;
            }
            int left = length;
            int at = offset;
            while (left > 0) {
                int chunk = (int) Math.min(left, capacity - writePos);
                ringFile.seek(writePos);
                ringFile.write(buffer, at, chunk);
                long end = writePos + chunk;
                boolean overrun = writePos < readPos && end > readPos && readPos != 0;
                dropSegments(writePos, end);
                writePos = end % capacity;
                if (overrun) {
                    moveReadPos((writePos + 1) % capacity);
                }
                left -= chunk;
                at += chunk;
            }
        }
    }

    public final void addSegment(long offset) {
        synchronized (segments) {
            long now = System.currentTimeMillis();
            if (segments.isEmpty() || now - segments.get(segments.size() - 1).timeMs >= SEGMENT_INTERVAL_MS) {
                segments.add(new Segment(now, offset));
            }
        }
    }

    /**
     * Removes the segments whose offsets lie in [from, to), the part just overwritten.
     */
    public final void dropSegments(long from, long to) {
        synchronized (segments) {
            Iterator<Segment> iterator = segments.iterator();
            while (iterator.hasNext()) {
                Segment segment = iterator.next();
                if (segment.offset >= from && segment.offset < to && segment.offset != writePos) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Milliseconds the read position is behind live, from the segment it lies in. Zero when
     * nothing was recorded yet.
     */
    public final long getOffset() {
        Segment found = null;
        synchronized (segments) {
            for (Segment segment : segments) {
                if (ringFile != null) {
                    if (found == null || segment.offset <= readPos && (found.offset > readPos || segment.offset > found.offset)) {
                        found = segment;
                    }
                } else if (segment.offset <= readPos) {
                    found = segment;
                }
            }
        }
        return found != null ? Math.max(0L, System.currentTimeMillis() - found.timeMs) : 0L;
    }

    /**
     * Milliseconds from the oldest chunk still held to now: how far back a seek can go.
     */
    public final long getLength() {
        synchronized (segments) {
            return segments.isEmpty() ? 0L : System.currentTimeMillis() - segments.get(0).timeMs;
        }
    }

    /**
     * Moves the read position to offset, a write offset taken from segments.
     */
    public final void seekTo(long offset) throws IOException {
        synchronized (LOCK) {
            moveReadPos(offset);
        }
    }

    /**
     * Drops the segments before offset and reopens the sequential stream at the read position.
     */
    public final void discardBefore(long offset) throws IOException {
        synchronized (segments) {
            Iterator<Segment> iterator = segments.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().offset < offset) {
                    iterator.remove();
                }
            }
        }
        synchronized (LOCK) {
            moveReadPos(readPos);
        }
    }

    public final void moveReadPos(long offset) throws IOException {
        readPos = offset;
        if (stream instanceof FileInputStream) {
            ((FileInputStream) stream).getChannel().position(offset);
            return;
        }
        if (stream != null) {
            stream.close();
        }
        stream = storage.openSharedInputStream(FILE_NAME);
        if (stream == null) {
            throw new IOException("Timeshift buffer not readable");
        }
        long skipped = 0;
        while (skipped < offset) {
            long n = stream.skip(offset - skipped);
            if (n <= 0) {
                break;
            }
            skipped += n;
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        synchronized (LOCK) {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (output != null) {
                    output.close();
                }
                if (ringFile != null) {
                    ringFile.close();
                }
            } finally {
                stream = null;
                synchronized (segments) {
                    segments.clear();
                }
            }
        }
    }

    public static final class Segment {
        public final long timeMs;
        public final long offset;

        public Segment(long timeMs, long offset) {
            this.timeMs = timeMs;
            this.offset = offset;
        }
    }
}
