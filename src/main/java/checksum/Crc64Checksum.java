/*
 * Computes a 64-bit CRC from a reflected polynomial, processing four bytes per step through
 * precomputed tables. The state lives in crc and starts at all ones. update folds bytes into it,
 * and digest complements it, emits it low byte first and restores the all-ones start.
 */
package checksum;

import hashing.Checksum;

public final class Crc64Checksum extends Checksum {
    public Crc64Checksum() {
        digestLength = 8;
        algorithmName = "CRC64";
    }

    public static final long[][] crcTable;
    static {
        // Slicing-by-4 table
        int slice = 4;

        crcTable = new long[slice][256];

        for(int i = 0; i < slice; i++) {
            for(int j = 0; j < 256; j++) {
                // Row i holds the effect of byte j followed by i zero bytes, because each row runs
                // the previous row's entry through eight more bit steps.
                long crc = (i == 0) ? j : crcTable[i - 1][j];

                for(int k = 0; k < 8; k++) {
                    if ((crc & 1) == 1) {
                        crc = (crc >>> 1) ^ 0xc96c5795d7870f42L; // reflected polynomial
                    }
                    else {
                        crc = crc >>> 1;
                    }
                }

                crcTable[i][j] = crc;
            }
        }
    }

    public long crc = 0xffffffffffffffffL;

    @Override
    public byte[] digest() {
        byte[] digest = new byte[8];
        long crc = ~this.crc;

        digest[0] = (byte) (crc);
        digest[1] = (byte) (crc >>> 8);
        digest[2] = (byte) (crc >>> 16);
        digest[3] = (byte) (crc >>> 24);
        digest[4] = (byte) (crc >>> 32);
        digest[5] = (byte) (crc >>> 40);
        digest[6] = (byte) (crc >>> 48);
        digest[7] = (byte) (crc >>> 56);

        this.crc = 0xffffffffffffffffL;

        return digest;
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        int end = offset + length;
        // Stopping below end - 3 keeps data[i + 3] in range. For example, offset 0 and length 10
        // give two four-byte steps over bytes 0 to 7, leaving bytes 8 and 9 for the single-byte
        // loop.
        int sliceEnd = end - 3;

        int i = offset;

        // Slice-by-4
        while(i < sliceEnd) {
            crc = crcTable[3][(int) ((crc ^ data[i]) & 0xFF)] ^
                    crcTable[2][(int) ((crc >>> 8 ^ data[i + 1]) & 0xFF)] ^
                    crcTable[1][(int) ((crc >>> 16 ^ data[i + 2]) & 0xFF)] ^
                    crcTable[0][(int) ((crc >>> 24 ^ data[i + 3]) & 0xFF)] ^ crc >>> 32;
            i += 4;
        }

        // Slice leftover bytes
        while(i < end) {
            crc = crcTable[0][(int) ((crc & 0xFF) ^ data[i] & 0xFF)] ^ crc >>> 8;
            i++;
        }
    }
}
