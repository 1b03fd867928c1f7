/*
 * Fetches text from a panel URL over HTTP(S), following up to five redirects by hand. For the
 * panel host it also accepts a pinned certificate when normal system validation rejects it. fetch
 * opens each hop and calls configure before the request is sent. configure installs a TLS socket
 * factory and a hostname verifier only for HTTPS connections to HOST; other hosts keep platform
 * defaults. Both fallbacks rely on pinned, which compares the leaf certificate's SHA-256
 * fingerprint with PIN.
 */
package com.calnetec.sparkle;

public final class PanelNetwork {
    private static final String HOST = "panel.example";
    /**
     * Lowercase hex of the expected SHA-256 digest of the DER-encoded leaf certificate: 64
     * characters for 32 bytes.
     */
    private static final String PIN = "6a39dae0f1aa6d6a806c27361a3df81a0028484e3197f590030b2e3b2e91bcc5";

    // True when the certificate is currently valid and its SHA-256 fingerprint matches PIN
    private static boolean pinned(java.security.cert.Certificate cert) {
        try {
            ((java.security.cert.X509Certificate) cert).checkValidity();
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte item : digest) {
                // Masking with 0xff maps a byte such as -1 to 255, so it prints as "ff"; %02x
                // keeps leading zeros, giving exactly two characters per byte.
                sb.append(String.format(java.util.Locale.US, "%02x", item & 0xff));
            }
            return PIN.equals(sb.toString());
        } catch (Exception e) {
            // A non-X509 certificate (ClassCastException), or an encoding or digest failure,
            // counts as not pinned.
            return false;
        }
    }

    private static void configure(java.net.HttpURLConnection connection) throws Exception {
        // Runs on every hop, so a redirect from another host to HOST still gets the pinned setup,
        // and a redirect away from HOST does not.
        if (!(connection instanceof javax.net.ssl.HttpsURLConnection)
                || !HOST.equalsIgnoreCase(connection.getURL().getHost())) {
            return;
        }
        javax.net.ssl.HttpsURLConnection https = (javax.net.ssl.HttpsURLConnection) connection;
        javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory
                .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initializes the factory with the platform's default trusted CAs.
        factory.init((java.security.KeyStore) null);
        javax.net.ssl.X509TrustManager system = null;
        // If several X509 managers are returned, the last one is used.
        for (javax.net.ssl.TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof javax.net.ssl.X509TrustManager) {
                system = (javax.net.ssl.X509TrustManager) manager;
            }
        }
        if (system == null) {
            throw new java.security.cert.CertificateException("No system trust manager");
        }
        final javax.net.ssl.X509TrustManager systemTrust = system;
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, new javax.net.ssl.TrustManager[] {
            new javax.net.ssl.X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return systemTrust.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] chain,
                        String authType
                ) throws java.security.cert.CertificateException {
                    systemTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(
                        java.security.cert.X509Certificate[] chain,
                        String authType
                ) throws java.security.cert.CertificateException {
                    try {
                        // System chain validation runs first; only when it fails is chain[0], the
                        // server's leaf, checked against the pin.
                        systemTrust.checkServerTrusted(chain, authType);
                    } catch (java.security.cert.CertificateException e) {
                        // Fall back to the pinned certificate when system trust fails
                        if (chain == null || chain.length == 0 || !pinned(chain[0])) {
                            throw e;
                        }
                    }
                }
            }
        }, new java.security.SecureRandom());
        https.setSSLSocketFactory(context.getSocketFactory());
        final javax.net.ssl.HostnameVerifier defaultVerifier =
            javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
        https.setHostnameVerifier(new javax.net.ssl.HostnameVerifier() {
            @Override
            public boolean verify(String host, javax.net.ssl.SSLSession session) {
                // Standard hostname matching comes first; a mismatch is tolerated only for HOST,
                // and only when the peer's leaf certificate is pinned.
                if (defaultVerifier.verify(host, session)) {
                    return true;
                }
                if (!HOST.equalsIgnoreCase(host)) {
                    return false;
                }
                try {
                    return pinned(session.getPeerCertificates()[0]);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    public static String fetch(String value) throws Exception {
        java.net.URL url = new java.net.URL(value);
        // At most six requests: the first one plus five redirect hops. A sixth redirect response
        // leaves the loop and hits the error below.
        for (int redirects = 0; redirects <= 5; redirects++) {
            // Checked on every hop because a Location header could point to a non-HTTP scheme.
            if (!"http".equalsIgnoreCase(url.getProtocol())
                    && !"https".equalsIgnoreCase(url.getProtocol())) {
                throw new java.io.IOException("Unsupported panel URL scheme");
            }
            java.net.HttpURLConnection connection =
                (java.net.HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Redirects are followed by hand so each hop passes the scheme check and
                // configure.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                configure(connection);
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String target = connection.getHeaderField("Location");
                    if (target == null) {
                        throw new java.io.IOException("Missing redirect target");
                    }
                    // Resolving against the current URL makes relative Location values such as
                    // /v2/portal work.
                    url = new java.net.URL(url, target);
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new java.io.IOException("Panel HTTP status " + status);
                }
                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    StringBuilder body = new StringBuilder();
                    for (String line = reader.readLine(); line != null;
                            line = reader.readLine()) {
                        // readLine strips line terminators, so a multi-line body is joined without
                        // newlines, which JSON tolerates.
                        body.append(line);
                    }
                    return body.toString();
                } finally {
                    reader.close();
                }
            } finally {
                // Runs after the body string is built, and also on a redirect continue and on
                // errors.
                connection.disconnect();
            }
        }
        throw new java.io.IOException("Too many panel redirects");
    }
}
