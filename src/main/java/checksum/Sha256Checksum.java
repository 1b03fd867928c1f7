/*
 * Adapts the platform SHA-256 MessageDigest to the Checksum contract with a 32-byte digest. The
 * constructor throws NoSuchAlgorithmException when no provider offers SHA-256. digest returns the
 * hash and then resets, so one instance can hash successive inputs.
 */
package checksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import hashing.Checksum;

public final class Sha256Checksum extends Checksum {
    public Sha256Checksum() throws NoSuchAlgorithmException {
        digestLength = 32;
        algorithmName = "SHA-256";
        messageDigest = MessageDigest.getInstance("SHA-256");
    }

    public final MessageDigest messageDigest;

    @Override
    public byte[] digest() {
        byte[] digest = messageDigest.digest();
        messageDigest.reset();
        return digest;
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        messageDigest.update(data, offset, length);
    }
}
