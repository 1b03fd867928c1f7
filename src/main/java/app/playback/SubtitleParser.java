/*
 * Keeps per-track metadata and a growable byte buffer for subtitle parsing, and splits Vorbis
 * codec-private data into the headers a decoder needs. The constructor indexes the given TrackInfo
 * list by track id, leaves the name index empty and preallocates the accumulator.
 * parseVorbisHeaders is static and uses none of this state.
 */
package app.playback;

import androidx.media3.common.ParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class SubtitleParser {

    /**
     * Five seconds in microseconds, which is 5,000,000.
     */
    public static final long TIMEOUT_MICROS = TimeUnit.SECONDS.toMicros(5);

    public static final class TrackInfo {
        public final Integer trackId;
        public final String languageCode;
        public final String displayName;
        /**
         * These fields are mutable, unlike the three identifying ones, so they can be filled in
         * after construction.
         */
        public byte[] codecPrivate;
        public Integer maxWidth;
        public Integer maxHeight;
        public Integer width;
        public Integer height;
        public Integer bitrate;
        public Float frameRate;
        public Integer channelCount;
        public Integer sampleRate;
        public Integer bitDepth;

        public TrackInfo(Integer trackId, String languageCode, String displayName) {
            this.trackId = trackId;
            this.languageCode = languageCode;
            this.displayName = displayName;
        }
    }

    public static final byte[] SRT_TIMESTAMP_LINE = {
            (byte)0x31, (byte)0x0a, (byte)0x30, (byte)0x30, (byte)0x3a, (byte)0x30, (byte)0x30,
            (byte)0x3a, (byte)0x30, (byte)0x30, (byte)0x2c, (byte)0x30, (byte)0x30, (byte)0x30,
            (byte)0x20, (byte)0x2d, (byte)0x2d, (byte)0x3e, (byte)0x20, (byte)0x30, (byte)0x30,
            (byte)0x3a, (byte)0x30, (byte)0x30, (byte)0x3a, (byte)0x30, (byte)0x30, (byte)0x2c,
            (byte)0x30, (byte)0x30, (byte)0x30, (byte)0x0a
    };

    /**
     * Collects bytes only while enabled is true; appends made otherwise are dropped.
     */
    public static final class ByteAccumulator {
        public boolean enabled;
        public byte[] data;
        public int writePosition;

        /**
         * Copies bytes from offset up to limit, so limit is an end index rather than a length.
         */
        public final void append(byte[] bytes, int offset, int limit) {
            if (!enabled) {
                return;
            }
            int appendLength = limit - offset;
            int requiredCapacity = writePosition + appendLength;
            // Grows to twice the needed size. For example, with 131 bytes of capacity and
            // writePosition 120, appending 20 needs 140 and grows data to 280.
            if (data.length < requiredCapacity) {
                data = Arrays.copyOf(data, requiredCapacity * 2);
            }
            System.arraycopy(bytes, offset, data, writePosition, appendLength);
            writePosition += appendLength;
        }
    }

    public final HashMap<Integer, TrackInfo> trackInfoById;
    public final HashMap<String, TrackInfo> trackInfoByName;
    public final q1.z_2 parserState;
    public final boolean[] trackFlags;
    public final ByteAccumulator buffer;

    public b4.c0_2 requestClient;

    public SubtitleParser(ArrayList<TrackInfo> infoList) {
        trackInfoById = new HashMap<>();
        for (TrackInfo info : infoList) {
            // If a trackId appears twice, the later TrackInfo in the list wins.
            trackInfoById.put(info.trackId, info);
        }
        trackInfoByName = new HashMap<>();

        trackFlags = new boolean[3];
        buffer = new ByteAccumulator();
        // Starts with 131 bytes and byte 2 set to 1, while writePosition starts at 0.
        buffer.data = new byte[130 + 1];
        buffer.data[2] = (byte)1;
        parserState = new q1.z_2();
    }

    /**
     * Reads Xiph-laced codec-private data. Byte 0 must be 2, then come two lace-coded sizes, then
     * headers that must start with types 1, 3 and 5. Returns the identification header and the
     * setup header, in that order.
     */
    public static ArrayList<byte[]> parseVorbisHeaders(byte[] bytes) throws ParserException {
        try {
            if (bytes[0] != 2) {
                throw ParserException.createForMalformedDataOfUnknownType("Error parsing vorbis codec private", null);
            }
            int offset = 1;
            int headerSize1 = 0;
            // Each 0xFF byte, read as -1 when signed, adds 255 and continues the size; the first
            // other byte ends it. For example, FF FF 10 gives 255 + 255 + 16 = 526.
            while (bytes[offset] == -1) {
                headerSize1 += 255;
                offset++;
            }
            // Lacing values are unsigned bytes
            headerSize1 += bytes[offset++] & 0xFF;
            int headerSize2 = 0;
            while (bytes[offset] == -1) {
                headerSize2 += 255;
                offset++;
            }
            headerSize2 += bytes[offset++] & 0xFF;
            // offset now points at the identification header, which must begin with 1.
            if (bytes[offset] != 1) {
                throw ParserException.createForMalformedDataOfUnknownType("Error parsing vorbis codec private", null);
            }
            byte[] identificationHeaderBytes = new byte[headerSize1];
            System.arraycopy(bytes, offset, identificationHeaderBytes, 0, headerSize1);
            offset += headerSize1;
            if (bytes[offset] != 3) {
                throw ParserException.createForMalformedDataOfUnknownType("Error parsing vorbis codec private", null);
            }
            // The comment header is skipped and is not returned.
            offset += headerSize2;
            if (bytes[offset] != 5) {
                throw ParserException.createForMalformedDataOfUnknownType("Error parsing vorbis codec private", null);
            }
            // The setup header takes all remaining bytes, so its size is never read from the
            // lacing.
            byte[] setupHeaderBytes = new byte[bytes.length - offset];
            System.arraycopy(bytes, offset, setupHeaderBytes, 0, bytes.length - offset);
            ArrayList<byte[]> initializationData = new ArrayList<>(2);
            initializationData.add(identificationHeaderBytes);
            initializationData.add(setupHeaderBytes);
            return initializationData;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw ParserException.createForMalformedDataOfUnknownType("Error parsing vorbis codec private", null);
        }
    }
}
