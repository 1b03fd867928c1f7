/*
 * Keeps a 256-byte state box and two indices; setKey allocates the box on first use, fills it with
 * 0 to 255, resets both indices to zero and permutes the box with the given key.
 */
package app.crypto;

import gg.ChildFocusListener;

public final class Rc4Cipher implements ChildFocusListener {
    public byte[] sBox;
    public int outerIndex = 0;
    public int innerIndex = 0;
    public byte[] key;

    /** RC4 key scheduling: resets the indices and permutes the state box with the given key. */
    public final void setKey(byte[] newKey) {
        this.key = newKey;
        this.outerIndex = 0;
        this.innerIndex = 0;
        // Reuses the existing box, so rekeying does not allocate again.
        if (this.sBox == null) {
            this.sBox = new byte[256];
        }
        for (int i = 0; i < 256; i++) {
            this.sBox[i] = (byte) i;
        }
        int j = 0;
        int keyIndex = 0;
        for (int i = 0; i < 256; i++) {
            byte swapped = this.sBox[i];
            // The key byte is masked to 0..255 and the sum is kept in range by & 255, e.g. j 250,
            // key byte 10 and box entry 3 give 263 & 255 = 7.
            j = (j + (newKey[keyIndex] & 0xff) + swapped) & 255;
            byte[] box = this.sBox;
            box[i] = box[j];
            box[j] = swapped;
            // The key repeats cyclically; an empty key throws earlier, at newKey[0].
            keyIndex++;
            keyIndex %= newKey.length;
        }
    }
}
