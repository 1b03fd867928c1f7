package app.epg2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lf.d0_2;
import lf.e0_2;
import lf.k_2;
import lf.l_2;
import lf.m_2;
import lf.u_2;
import lf.v_2;
import lf.x_2;
import lf.z_2;

public abstract class WolHttpClient extends ClientBase<x_2> {

    public static final Pattern headerPattern = Pattern.compile("\\|([^=]+)=\"?([^\"\\|$\\n]+)\"?", Pattern.MULTILINE);
    public static final Pattern credentialsPattern = Pattern.compile("\\/\\/([^:\\/]+):([^@\\/]+)@", Pattern.MULTILINE);

    public final LinkedHashSet cookieStore = new LinkedHashSet<>();
    public final TrustManager[] trustManagers = new TrustManager[]{new TrustAllManager()};

    public x_2 client;
    public x_2 cachedClient;
    public boolean cachedTrustAll;

    @Override
    public final boolean download(String filePath, OutputStream outputStream, Integer timeout) {
        try {
            if (filePath != null) {
                try {
                    try {
                        z_2.a_2 request = new z_2.a_2();
                        String url = this.stripCredentials(filePath);
                        request.g(url);
                        this.addHeaders(filePath, request);
                        x_2 client = this.client;
                        if (timeout != null) {
                            x_2.a_2 builder = client.b();
                            builder.a(timeout.intValue(), TimeUnit.MILLISECONDS);
                            builder.b(timeout.intValue(), TimeUnit.MILLISECONDS);
                            client = new x_2(builder);
                        }
                        try (d0_2 response = new pf.j_2(client, new z_2(request)).f()) {
                            InputStream inputStream = null;
                            try {
                                if (!response.H) {

                                    int code = response.v;
                                    // release resources
                                    response.close();

                                    // check for http 404 status
                                    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                                        throw new UnknownHostException();
                                    }

                                    // handle http codes
                                    throw new IOException(String.valueOf(code));
                                }

                                e0_2 body = response.y;
                                if (body != null) {
                                    inputStream = body.d().v0();
                                    byte[] buffer = new byte[8192];
                                    int bytes;
                                    while ((bytes = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, bytes);
                                    }
                                }
                            } catch (IOException e) {
                                throw e;
                            } catch (Exception e) {
                                throw new IOException(e);
                            } finally {
                                outputStream.flush();
                                outputStream.close();
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            }
                        }
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                } catch (Throwable throwable) {
                    outputStream.close();
                    throw throwable;
                }
                outputStream.close();
                return true;
            }

            outputStream.close();
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    @Override
    public void configure(
            final Context context,
            final Boolean verifyPeer,
            final String baseUrl,
            final int timeout,
            boolean basicAuth,
            final boolean skipServerVerification,
            final boolean fixedCredentials,
            String basicAuthUser,
            String basicAuthPassword,
            final String macAddress,
            final Map<String, Object> extra,
            final boolean reset) {
        final x_2.a_2 clientBuilder = new x_2.a_2();
        clientBuilder.a(20L, TimeUnit.SECONDS);
        clientBuilder.b(30L, TimeUnit.SECONDS);

        clientBuilder.z = mf.k_2.b(20L, TimeUnit.SECONDS);

        clientBuilder.f = false;

        final l_2 cookieJar = this.createCookieJar();
        clientBuilder.k = cookieJar;

        final List<v_2> interceptors = clientBuilder.c;

        if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(macAddress)) {
            try {
                final WakeOnLanInterceptor interceptor = new WakeOnLanInterceptor(baseUrl, macAddress);
                interceptors.add(interceptor);
            } catch (IllegalArgumentException e) {
                Log.w("wh.p", "Error while adding wake-on-lan");
            }
        }

        if (!TextUtils.isEmpty(baseUrl)) {
            final Matcher m = credentialsPattern.matcher(baseUrl);
            if (m.find() && m.groupCount() == 2) {
                basicAuthUser = m.group(1).trim();
                basicAuthPassword = m.group(2).trim();
                basicAuth = true;
            }
        }

        // check whether basic auth has been configured
        if (basicAuth) {
            this.addBasicAuth(clientBuilder, basicAuthUser, basicAuthPassword);
        }

        final String userAgent = this.buildUserAgent(context);
        interceptors.add(new UserAgentInterceptor(userAgent));

        if (skipServerVerification) {
            this.trustAllCertificates(clientBuilder);
        }

        this.addAuthInterceptor(clientBuilder, fixedCredentials, basicAuthUser, basicAuthPassword);

        this.client = new x_2(clientBuilder);
    }

    @Override
    public final String stripCredentials(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return url.replaceAll(headerPattern.pattern(), "");
    }

    private static final class BasicAuthInterceptor implements v_2 {
        private final String username;
        private final String password;

        private final boolean fixedCredentials;

        public BasicAuthInterceptor(final String username, final String password, boolean fixedCredentials) {
            super();
            this.fixedCredentials = fixedCredentials;
            this.username = username;
            this.password = password;
        }

        @Override
        public d0_2 a(qf.f_2 chain) {
            final z_2 originalRequest = chain.e;
            String authUser = null;
            String authUassword = null;

            if (fixedCredentials) {
                authUser = this.username;
                authUassword = this.password;
            } else {
                // check for basic auth credentials in the channel url
                final String url = originalRequest.a.h;
                if (!TextUtils.isEmpty(url)) {
                    final Matcher m = credentialsPattern.matcher(originalRequest.a.h);
                    if (m.find() && m.groupCount() == 2) {
                        authUser = m.group(1) != null ? m.group(1).trim() : null;
                        authUassword = m.group(2) != null ? m.group(2).trim() : null;
                    }
                }
            }

            z_2 modifiedRequest = originalRequest;
            if (authUser != null && authUassword != null) {
                final String credencials = m_2.a(authUser, authUassword, ge.a_2.e);
                final z_2.a_2 requestBuilder = originalRequest.a();
                final String url = originalRequest.a.h;
                requestBuilder.g(url.replaceAll(credentialsPattern.pattern(), "//"));
                requestBuilder.c("Authorization", credencials);
                modifiedRequest = new z_2(requestBuilder);
            }
            d0_2 response = chain.b(modifiedRequest);
            return response;
        }
    }

    public static final class WakeOnLanInterceptor implements v_2 {

        public final String host;
        public final byte[] macBytes;

        public WakeOnLanInterceptor(String baseUrl, String macAddress) {
            super();
            Uri uri = Uri.parse(baseUrl);
            this.host = uri.getHost();

            macBytes = new byte[6];
            final String[] hex = macAddress.split("(\\:|\\-)");
            if (hex.length != 6) {
                throw new IllegalArgumentException("Invalid MAC address");
            }
            try {
                for (int i = 0; i < 6; i++) {
                    macBytes[i] = (byte) Integer.parseInt(hex[i], 16);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid hex in MAC address");
            }
        }

        @Override
        public d0_2 a(qf.f_2 chain) {
            final z_2 originalRequest = chain.e;
            // the magic packet is only sent for requests tagged with 1
            ce.e_2 tagClass = ce.s_2.a(Object.class);
            if (Objects.equals(ae.a_2.g(tagClass).cast(originalRequest.e.e(tagClass)), Integer.valueOf(1))) {
                try {
                    final String ipString = this.host;
                    final byte[] mac = this.macBytes;

                    byte[] bytes = new byte[6 + 16 * mac.length];
                    for (int i = 0; i < 6; i++) {
                        bytes[i] = (byte) 0xff;
                    }
                    for (int i = 6; i < bytes.length; i += mac.length) {
                        System.arraycopy(mac, 0, bytes, i, mac.length);
                    }

                    InetAddress address = InetAddress.getByName(ipString);
                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 7);
                    DatagramSocket socket = new DatagramSocket();
                    socket.send(packet);
                    socket.close();
                } catch (Exception me) {
                    Log.e("wh.p", "Error while sending magic packet", me);
                }
            }
            d0_2 response = chain.b(originalRequest);
            return response;
        }
    }

    private static final class TrustAllManager implements X509TrustManager {
        @Override
        public final void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
        }

        @Override
        public final void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    public static final class CookieKey {
        public final k_2 cookie;

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CookieKey)) {
                return false;
            } else {
                k_2 that = ((CookieKey) other).cookie;
                return that.a.equals(this.cookie.a) &&
                        that.d.equals(this.cookie.d) &&
                        that.e.equals(this.cookie.e) &&
                        that.f == this.cookie.f &&
                        that.i == this.cookie.i;
            }
        }

        @Override
        public int hashCode() {
            int hash = 17;
            hash = 31 * hash + this.cookie.a.hashCode();
            hash = 31 * hash + this.cookie.d.hashCode();
            hash = 31 * hash + this.cookie.e.hashCode();
            hash = 31 * hash + (this.cookie.f ? 0 : 1);
            hash = 31 * hash + (this.cookie.i ? 0 : 1);
            return hash;
        }

        public CookieKey(k_2 cookie) {
            this.cookie = cookie;
        }
    }

    @Override
    public final x_2 getClient(boolean trustAllCerts) {
        if (cachedClient == null || trustAllCerts != cachedTrustAll) {
            x_2.a_2 builder = client.b();
            builder.f = false;
            if (trustAllCerts) {
                trustAllCertificates(builder);
            }
            cachedClient = new x_2(builder);
            cachedTrustAll = trustAllCerts;
        }
        return cachedClient;
    }

    public final void addHeaders(String url, z_2.a_2 requestBuilder) {
        if (!TextUtils.isEmpty(url)) {
            final HashMap<String, String> headers = this.parseHeaders(url);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                final String key = entry.getKey();
                final String val = entry.getValue();
                requestBuilder.a(key, val);
            }
        }
    }

    public l_2 createCookieJar() {
        return new l_2() {
            @Override
            public List<k_2> b(u_2 url) {
                List<k_2> cookies = new ArrayList();
                Iterator iterator = cookieStore.iterator();

                while (iterator.hasNext()) {
                    k_2 cookie = ((CookieKey) iterator.next()).cookie;
                    if (cookie.c < System.currentTimeMillis()) {
                        iterator.remove();
                    } else {
                        String cookiePath = cookie.e;
                        String urlPath = url.b();
                        boolean pathMatch = urlPath.equals(cookiePath) ||
                                (ge.o_2.y(urlPath, cookiePath, false) &&
                                        (ge.o_2.t(cookiePath, "/") || urlPath.charAt(cookiePath.length()) == '/'));

                        final String uHost = url.d;
                        boolean domainMatch = cookie.i ? ce.j_2.a(uHost, cookie.d) : k_2.a_2.b(uHost, cookie.d);

                        boolean hostOnlyMatch = pathMatch && domainMatch;
                        boolean res = hostOnlyMatch && (!cookie.f || ce.j_2.a(url.a, "https"));
                        if (res) {
                            cookies.add(cookie);
                        }
                    }
                }
                return cookies;
            }

            @Override
            public void c(u_2 model, List<k_2> cookies) {
                Set<CookieKey> objects = cookieStore;

                List mm = new ArrayList();
                Iterator iterator = cookies.iterator();
                while (iterator.hasNext()) {
                    k_2 cookie = (k_2) iterator.next();
                    CookieKey key = new CookieKey(cookie);
                    mm.add(key);
                }

                Iterable items = mm;
                Iterator iterator2 = items.iterator();
                while (iterator2.hasNext()) {
                    CookieKey key = (CookieKey) iterator2.next();
                    objects.remove(key);
                    objects.add(key);
                }
            }
        };
    }

    public void addBasicAuth(final x_2.a_2 clientBuilder, String username, String password) {
        final boolean emptyUsername = TextUtils.isEmpty(username);
        final boolean emptyPassword = TextUtils.isEmpty(password);
        if (!emptyUsername && !emptyPassword) {
            final ConcurrentHashMap cache = new ConcurrentHashMap<>();
            com.google.android.gms.internal.measurement.d0_2 credentials = new com.google.android.gms.internal.measurement.d0_2();
            if (username == null || password == null) {
                throw new IllegalArgumentException("username and password cannot be null");
            }
            credentials.t = username;
            credentials.s = password;
            final r6.a_2 basicAuthenticator = new r6.a_2(credentials);
            final s6.b_2 digestAuthenticator = new s6.b_2(credentials);
            LinkedHashMap map = new LinkedHashMap<>();
            map.put("digest".toLowerCase(Locale.getDefault()), digestAuthenticator);
            map.put("basic".toLowerCase(Locale.getDefault()), basicAuthenticator);
            final q6.c_2 multiAuthenticator = new q6.c_2(map);
            final q6.b_2 cachingAuthenticator = new q6.b_2(multiAuthenticator, cache);
            clientBuilder.h = cachingAuthenticator;
            final q6.a_2 cachingInterceptor = new q6.a_2(cache);
            clientBuilder.c.add(cachingInterceptor);
        }
    }

    public void addAuthInterceptor(final x_2.a_2 clientBuilder, final boolean fixedCredentials, String basicAuthUser, String basicAuthPassword) {
        final BasicAuthInterceptor authInterceptor = new BasicAuthInterceptor(basicAuthUser, basicAuthPassword, fixedCredentials);
        clientBuilder.c.add(authInterceptor);
    }

    public final void trustAllCertificates(x_2.a_2 clientBuilder) {
        final TrustManager[] trustCerts = this.trustManagers;
        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustCerts, new SecureRandom());

            final SSLSocketFactory factory = sslContext.getSocketFactory();
            X509TrustManager manager = (X509TrustManager) trustCerts[0];
            clientBuilder.c(factory, manager);

            HostnameVerifier verifier = new AllowAllHostnameVerifier();
            if (!verifier.equals(clientBuilder.t)) {
                clientBuilder.C = null;
            }
            clientBuilder.t = verifier;
        } catch (NoSuchAlgorithmException e) {
            // keep the default TLS settings
        } catch (KeyManagementException e) {
            // keep the default TLS settings
        }
    }

    @Override
    public final HashMap parseHeaders(String url) {
        HashMap headers = new HashMap();
        if (!TextUtils.isEmpty(url)) {
            final Matcher m = headerPattern.matcher(url);
            while (m.find()) {
                if (m.groupCount() == 2) {

                    final String headerKey = m.group(1).toLowerCase();
                    final String headerValue = m.group(2);
                    if (!TextUtils.isEmpty(m.group(1).trim()) && !TextUtils.isEmpty(headerValue.trim())) {
                        headers.put(headerKey, headerValue);
                    }
                }
            }
        }
        return headers;
    }

    // rethrows checked exceptions, as the overridden method declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
