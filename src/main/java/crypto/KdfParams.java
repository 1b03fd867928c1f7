/*
 * Holds the inputs for a key derivation: a required, non-empty seed, an optional salt that becomes
 * an empty array when null, and a key length fixed at 32. Both arrays are copied with
 * Arrays.copyOf, so later changes to the caller's arrays do not reach this object.
 */
package crypto;

import java.util.Arrays;

public final class KdfParams {

    public final byte[] seed;
    public final int keyLength;
    public final byte[] salt;

    public KdfParams(byte[] seed, byte[] salt) {
        if (seed == null || seed.length == 0) {
            throw new IllegalArgumentException("Missing Seed for KDF");
        }
        this.seed = Arrays.copyOf(seed, seed.length);
        if (salt == null) {
            this.salt = new byte[0];
        } else {
            this.salt = Arrays.copyOf(salt, salt.length);
        }
        this.keyLength = 32;
    }

}
