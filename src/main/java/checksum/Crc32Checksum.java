/*
 * Wraps java.util.zip.CRC32 as a four-byte Checksum. Each digest writes the current value into a
 * new array through ByteUtils, then resets the CRC so the next update starts a fresh calculation.
 */
package checksum;

import java.util.zip.CRC32;

import util.ByteUtils;

import hashing.Checksum;

public final class Crc32Checksum extends Checksum {
    public Crc32Checksum() {
        digestLength = 4;
        algorithmName = "CRC32";
    }

    public final CRC32 crc = new CRC32();

    @Override
    public byte[] digest() {
        byte[] digest = new byte[4];
        ByteUtils.writeInt(digest, 0, (int) crc.getValue());
        crc.reset();
        return digest;
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        crc.update(data, offset, length);
    }
}
