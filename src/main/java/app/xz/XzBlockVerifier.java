/*
 * Checks an XZ stream's Index against the blocks actually seen. addRecord adds one block's
 * unpadded and uncompressed sizes to running totals and to a hash of the pair. verifyBlock reads
 * the Index records into a fresh instance, requires the same count, totals and digest, then checks
 * the zero padding and the Index CRC32.
 */
package app.xz;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import hashing.Checksum;

import xzerrors.XzFormatException;
import xzerrors.XzIndexException;

import checksum.Crc32Checksum;
import checksum.Sha256Checksum;

import xzutil.VarInt;

public final class XzBlockVerifier {
    public final XzFormatException indexError;
    public final Checksum checksum;
    public long blockCount = 0;
    public long uncompressedSize = 0;
    public long indexSize = 0;
    public long paddedSize = 0;

    public final void addRecord(long j, long j2) throws XzFormatException {
        // Rounds the unpadded size up to a multiple of four: 13 becomes 16, and 16 stays 16.
        this.paddedSize += (3 + j) & (-4);
        this.uncompressedSize += j2;
        long j11 = this.indexSize;
        int j7 = VarInt.encodedSize(j);
        this.indexSize = j11 + (VarInt.encodedSize(j2) + j7);
        long j12 = ++this.blockCount;
        // the rounded index size may not exceed 16 GiB
        if (this.paddedSize >= 0 && this.uncompressedSize >= 0 && ((VarInt.encodedSize(j12) + 1 + this.indexSize + 7) & (-4)) <= 17179869184L) {
            long j13 = this.paddedSize + 12;
            // Header and footer are 12 bytes each; the whole stream size must stay non-negative.
            if (((VarInt.encodedSize(this.blockCount) + 1 + this.indexSize + 7) & (-4)) + j13 + 12 >= 0) {
                // Hashed as 16 big-endian bytes, so the digest depends on every pair and on their
                // order.
                ByteBuffer allocate = ByteBuffer.allocate(16);
                allocate.putLong(j);
                allocate.putLong(j2);
                byte[] array = allocate.array();
                Checksum checksum = this.checksum;
                checksum.getClass();
                checksum.update(array, 0, array.length);
                return;
            }
        }
        throw this.indexError;
    }

    public final void verifyBlock(InputStream in) throws IOException {
        CRC32 crc32 = new CRC32();
        // One zero byte stands for the Index Indicator that precedes the count, so the CRC covers
        // the whole Index.
        crc32.update(0);
        CheckedInputStream checkedInputStream = new CheckedInputStream(in, crc32);
        if (VarInt.readVarint(checkedInputStream) != this.blockCount) {
            throw new XzFormatException("XZ Block Header or the start of XZ Index is corrupt");
        }
        XzBlockVerifier xzBlockVerifier = new XzBlockVerifier();
        for (long j = 0; j < this.blockCount; j++) {
            long readVarint = VarInt.readVarint(checkedInputStream);
            long readVarint2 = VarInt.readVarint(checkedInputStream);
            try {
                xzBlockVerifier.addRecord(readVarint, readVarint2);
                // Checking after each record fails as soon as a rebuilt total passes the expected
                // one.
                if (xzBlockVerifier.paddedSize > this.paddedSize || xzBlockVerifier.uncompressedSize > this.uncompressedSize || xzBlockVerifier.indexSize > this.indexSize) {
                    throw new XzFormatException("XZ Index is corrupt");
                }
            } catch (XzIndexException unused) {
                throw new XzFormatException("XZ Index is corrupt");
            }
        }
        long j2 = xzBlockVerifier.paddedSize;
        if (j2 != this.paddedSize || xzBlockVerifier.uncompressedSize != this.uncompressedSize || xzBlockVerifier.indexSize != this.indexSize || !Arrays.equals(xzBlockVerifier.checksum.digest(), this.checksum.digest())) {
            throw new XzFormatException("XZ Index is corrupt");
        }
        DataInputStream dataInputStream = new DataInputStream(checkedInputStream);
        // the index padding bytes must all be zero
        int encodedSize = (int) ((4 - (VarInt.encodedSize(this.blockCount) + 1 + this.indexSize + 4)) & 3);
        while (true) {
            int i = encodedSize - 1;
            if (encodedSize <= 0) {
                break;
            }
            if (dataInputStream.readUnsignedByte() != 0) {
                throw new XzFormatException("XZ Index is corrupt");
            }
            encodedSize = i;
        }
        // Taken before the stored CRC is read, so it covers the padding but not the CRC itself,
        // whose four bytes are compared least significant first.
        long value2 = crc32.getValue();
        for (int i2 = 0; i2 < 4; i2++) {
            if (((value2 >>> (i2 * 8)) & 255) != dataInputStream.readUnsignedByte()) {
                throw new XzFormatException("XZ Index is corrupt");
            }
        }
    }

    /**
     * One exception instance is created here and thrown by addRecord for every failure.
     */
    public XzBlockVerifier() {
        XzFormatException xzFormatException = new XzFormatException();
        this.indexError = xzFormatException;
        Checksum created;
        try {
            created = new Sha256Checksum();
        } catch (NoSuchAlgorithmException e) {
            created = new Crc32Checksum();
        }
        this.checksum = created;
    }
}
