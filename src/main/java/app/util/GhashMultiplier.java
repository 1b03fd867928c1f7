/*
 * Mixes a 16-byte block through a 256-row table of two-long rows, with each byte choosing a row.
 * The two resulting longs are passed to f_2.x with the block at offsets 0 and 8.
 */
package app.util;

import androidx.datastore.preferences.protobuf.f_2;

public final class GhashMultiplier {
    public long[][] mulTable;
    public byte[] block;

    // Multiplies the 16-byte block in place using the precomputed 8-bit lookup table.
    public final void multiply(byte[] data) {
        long[][] tables = this.mulTable;
        long[] table15 = tables[data[15] & 0xFF];
        long z0 = table15[0];
        long z1 = table15[1];

        // Each step shifts the 128-bit accumulator right by one byte and folds the byte dropped
        // from z1 back into z0 before XORing in the next row.
        for(int i = 14; i >= 0; --i) {
            long[][] loopTables = this.mulTable;
            long[] t = loopTables[data[i] & 0xFF];
            long sa = z1 << 56;
            z1 = (z1 >>> 8 | z0 << 56) ^ t[1];
            z0 = z0 >>> 8 ^ t[0] ^ sa ^ sa >>> 1 ^ sa >>> 2 ^ sa >>> 7;
        }

        f_2.x(z0, data, 0);
        f_2.x(z1, data, 8);
    }
}
