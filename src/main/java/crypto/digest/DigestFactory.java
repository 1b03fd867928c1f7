package crypto.digest;

import crypto.Digest;
import crypto.ServiceProperties;

public final class DigestFactory
{
    /**
     * Returns the service properties for the passed in digest.
     *
     * @param digestAlgorithm the digest of interest.
     * @return the properties to check against the registered constraints.
     */
    public static NullDigest createDigest(Digest digestAlgorithm)
    {
        // The results are discarded; both calls throw if digestAlgorithm is null.
        digestAlgorithm.getDigestLength();
        digestAlgorithm.getAlgorithmName();

        // A new empty instance is returned on every call, whatever digest is passed in.
        return new NullDigest();
    }

    public static final class NullDigest
        implements ServiceProperties
    {
    }
}
