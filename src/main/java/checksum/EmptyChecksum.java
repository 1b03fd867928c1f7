/*
 * Meets the Checksum contract with no work: updates are ignored and each digest is empty.
 */
package checksum;

import hashing.Checksum;

public final class EmptyChecksum extends Checksum {
    @Override
    public byte[] digest() {
        return new byte[]{};
    }

    @Override
    public void update(byte[] data, int offset, int length) {

    }
}
