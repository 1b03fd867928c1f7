package app.epg2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * This class implements an {@link HostnameVerifier} that accepts every host
 * name.
 */
public final class AllowAllHostnameVerifier implements HostnameVerifier {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean verify(final String string, final SSLSession ssls) {
        return true;
    }

}
