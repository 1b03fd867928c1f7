/*
 * OkHttp-based client that configure builds and that download and getClient use. configure
 * assembles one OkHttpClient with fixed timeouts and a cookie jar over the shared cookieStore. Its
 * application interceptors run in the order added: wake-on-lan, then the auth cache interceptor
 * when basic auth is set, then User-Agent, then the per-request credential interceptor. URLs may
 * carry request headers as "|name=value" suffixes and credentials as "//user:pass@". parseHeaders
 * and stripCredentials split off the header suffixes, and BasicAuthInterceptor turns the userinfo
 * into an Authorization header. configure must run before download or getClient, since both start
 * from client.
 */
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

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class WolHttpClient extends ClientBase<OkHttpClient> {

    /**
     * Matches one "|name=value" header suffix, with optional quotes around the value. The value
     * stops at a quote, '|', '$' or newline. Example: "a.ts|Referer=x|User-Agent=\"y\"" yields the
     * pairs Referer/x and User-Agent/y.
     */
    public static final Pattern headerPattern = Pattern.compile("\\|([^=]+)=\"?([^\"\\|$\\n]+)\"?", Pattern.MULTILINE);
    /**
     * Matches the userinfo part of a URL. Group 1 is the user up to ':', group 2 the password up
     * to '@'. Example: "//u:p@host" yields u and p. The callers use only the first match.
     */
    public static final Pattern credentialsPattern = Pattern.compile("\\/\\/([^:\\/]+):([^@\\/]+)@", Pattern.MULTILINE);

    /**
     * Holds CookieKey entries. Because CookieKey equality ignores the value, each
     * name/domain/path/secure/hostOnly combination is stored once. The cookie jar locks on this
     * set while reading or changing it.
     */
    public final LinkedHashSet cookieStore = new LinkedHashSet<>();
    /**
     * A single trust manager that accepts every certificate chain. trustAllCertificates reuses
     * this array for each builder it changes.
     */
    public final TrustManager[] trustManagers = new TrustManager[]{new TrustAllManager()};

    /**
     * Set by configure. download uses it directly, while getClient derives cachedClient from it.
     */
    public OkHttpClient client;
    /**
     * Derived copy of client, valid only for the trust mode in cachedTrustAll. configure sets it
     * to null so the next getClient rebuilds it from the new client.
     */
    public OkHttpClient cachedClient;
    public boolean cachedTrustAll;

    /**
     * Streams the resource at filePath into outputStream and closes the stream on every path. A
     * null path closes the stream and returns false. Otherwise the body is copied and true is
     * returned. Failures are rethrown: 404 as UnknownHostException, other non-2xx codes as
     * IOException with the code as message, and other exceptions wrapped in IOException.
     */
    @Override
    public final boolean download(String filePath, OutputStream outputStream, Integer timeout) {
        try {
            if (filePath != null) {
                try {
                    try {
                        Request.Builder request = new Request.Builder();
                        // The request URL is filePath without its "|name=value" suffixes, but the
                        // headers are parsed from the unstripped filePath on the next step.
                        String url = this.stripCredentials(filePath);
                        request.url(url);
                        this.addHeaders(filePath, request);
                        OkHttpClient client = this.client;
                        // A timeout in milliseconds replaces the connect and read timeouts for
                        // this call only, through a derived client; the shared client keeps 20 s
                        // and 30 s. Example: timeout 5000 gives 5 s for both.
                        if (timeout != null) {
                            OkHttpClient.Builder builder = client.newBuilder();
                            builder.connectTimeout(timeout.intValue(), TimeUnit.MILLISECONDS);
                            builder.readTimeout(timeout.intValue(), TimeUnit.MILLISECONDS);
                            client = builder.build();
                        }
                        try (Response response = client.newCall(request.build()).execute()) {
                            InputStream inputStream = null;
                            try {
                                if (!response.isSuccessful()) {

                                    // The status code is read first because the response is closed
                                    // right after, releasing its connection before the exception
                                    // leaves.
                                    int code = response.code();
                                    // release resources
                                    response.close();

                                    // check for http 404 status
                                    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                                        // A 404 surfaces as UnknownHostException, so callers can
                                        // tell a missing resource apart from other HTTP errors,
                                        // which become IOException("503") and the like.
                                        throw new UnknownHostException();
                                    }

                                    // handle http codes
                                    throw new IOException(String.valueOf(code));
                                }

                                ResponseBody body = response.body();
                                if (body != null) {
                                    inputStream = body.byteStream();
                                    // Copies the body in 8 KB chunks until read returns -1. A null
                                    // body copies nothing and still counts as success.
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
                                // This close runs on success and failure alike; the outer close
                                // calls repeat it on the same stream.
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
                    // Any failure, errors included, closes the output again before being rethrown.
                    outputStream.close();
                    throw throwable;
                }
                outputStream.close();
                return true;
            }

            outputStream.close();
            return false;
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions such as IOException leave a method whose
            // signature declares none.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Builds client from scratch on each call, so interceptors from an earlier call are dropped,
     * and clears cachedClient. The order of the interceptor additions below is the order OkHttp
     * runs them for each request.
     */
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
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Fixed defaults are 20 s connect, 30 s read and 20 s write. download can override connect
        // and read for a single call.
        clientBuilder.connectTimeout(20L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS);

        clientBuilder.writeTimeout(20L, TimeUnit.SECONDS);

        // OkHttp does not silently retry a failed connection, so a connection error reaches the
        // caller at once.
        clientBuilder.retryOnConnectionFailure(false);

        final CookieJar cookieJar = this.createCookieJar();
        clientBuilder.cookieJar(cookieJar);

        // interceptors() returns the builder's live list, so adding to it here registers the
        // interceptors.
        final List<Interceptor> interceptors = clientBuilder.interceptors();

        // Wake-on-lan needs both the target host from baseUrl and a MAC. A MAC that does not split
        // into six hex parts makes the constructor throw, and the client is built without it.
        if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(macAddress)) {
            try {
                final WakeOnLanInterceptor interceptor = new WakeOnLanInterceptor(baseUrl, macAddress);
                interceptors.add(interceptor);
            } catch (IllegalArgumentException e) {
                Log.w("wh.p", "Error while adding wake-on-lan");
            }
        }

        if (!TextUtils.isEmpty(baseUrl)) {
            // Credentials embedded in baseUrl override the basicAuthUser and basicAuthPassword
            // arguments and switch basic auth on. Example: "//u:p@host/" sets user u and password
            // p.
            final Matcher m = credentialsPattern.matcher(baseUrl);
            if (m.find() && m.groupCount() == 2) {
                basicAuthUser = m.group(1).trim();
                basicAuthPassword = m.group(2).trim();
                basicAuth = true;
            }
        }

        // check whether basic auth has been configured
        if (basicAuth) {
            // addBasicAuth changes nothing unless both values are non-empty.
            this.addBasicAuth(clientBuilder, basicAuthUser, basicAuthPassword);
        }

        // Uses the agent stored by initialize, or a generated default when that agent is empty.
        final String userAgent = this.buildUserAgent(context);
        interceptors.add(new UserAgentInterceptor(userAgent));

        // Replaces the builder's TLS socket factory and hostname verifier. getClient(true) applies
        // the same change to its derived copy.
        if (skipServerVerification) {
            this.trustAllCertificates(clientBuilder);
        }

        // This interceptor is added in every case. With fixedCredentials it sends the user and
        // password chosen above, possibly taken from baseUrl, on each request. Otherwise it reads
        // them from each request URL.
        this.addAuthInterceptor(clientBuilder, fixedCredentials, basicAuthUser, basicAuthPassword);

        this.client = clientBuilder.build();
        this.cachedClient = null;
    }

    @Override
    public final String stripCredentials(String url) {
        // Removes every "|name=value" suffix matched by headerPattern and leaves any userinfo in
        // place. Example: "host/a.ts|Referer=x" becomes "host/a.ts". Empty or null input gives
        // null.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return url.replaceAll(headerPattern.pattern(), "");
    }

    /**
     * Adds a Basic Authorization header to each request. Credentials come from the constructor
     * when fixedCredentials is set, otherwise from a "//user:pass@" part of the request URL. If
     * either credential is null, the request passes on unchanged.
     */
    private static final class BasicAuthInterceptor implements Interceptor {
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
        public Response intercept(Interceptor.Chain chain) throws IOException {
            final Request originalRequest = chain.request();
            String authUser = null;
            String authUassword = null;

            if (fixedCredentials) {
                authUser = this.username;
                authUassword = this.password;
            } else {
                // check for basic auth credentials in the channel url
                final String url = originalRequest.url().toString();
                if (!TextUtils.isEmpty(url)) {
                    final Matcher m = credentialsPattern.matcher(originalRequest.url().toString());
                    if (m.find() && m.groupCount() == 2) {
                        authUser = m.group(1) != null ? m.group(1).trim() : null;
                        authUassword = m.group(2) != null ? m.group(2).trim() : null;
                    }
                }
            }

            Request modifiedRequest = originalRequest;
            // When the header is added, the userinfo is also removed from the URL by replacing
            // "//user:pass@" with "//". Example: user u and password p give the header "Basic
            // dTpw".
            if (authUser != null && authUassword != null) {
                final String credencials = Credentials.basic(authUser, authUassword);
                final Request.Builder requestBuilder = originalRequest.newBuilder();
                final String url = originalRequest.url().toString();
                requestBuilder.url(url.replaceAll(credentialsPattern.pattern(), "//"));
                requestBuilder.header("Authorization", credencials);
                modifiedRequest = requestBuilder.build();
            }
            Response response = chain.proceed(modifiedRequest);
            return response;
        }
    }

    /**
     * Sends a wake-on-lan magic packet to the host of baseUrl before tagged requests. The request
     * then proceeds whatever the outcome of the send.
     */
    public static final class WakeOnLanInterceptor implements Interceptor {

        public final String host;
        public final byte[] macBytes;

        public WakeOnLanInterceptor(String baseUrl, String macAddress) {
            super();
            Uri uri = Uri.parse(baseUrl);
            this.host = uri.getHost();

            macBytes = new byte[6];
            // Accepts ':' or '-' as separators. Example: "01-23-45-67-89-ab" gives the bytes 0x01,
            // 0x23, 0x45, 0x67, 0x89 and 0xab.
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
        public Response intercept(Interceptor.Chain chain) throws IOException {
            final Request originalRequest = chain.request();
            // the magic packet is only sent for requests tagged with 1
            Class<Object> tagClass = Object.class;
            // tag(Object.class) returns the request's tag of that type. Any other tag value, or no
            // tag, skips straight to proceed.
            if (Objects.equals(tagClass.cast(originalRequest.tag(tagClass)), Integer.valueOf(1))) {
                try {
                    final String ipString = this.host;
                    final byte[] mac = this.macBytes;

                    // The packet is six 0xff bytes followed by the MAC repeated 16 times: 6 + 16 *
                    // 6 = 102 bytes.
                    byte[] bytes = new byte[6 + 16 * mac.length];
                    for (int i = 0; i < 6; i++) {
                        bytes[i] = (byte) 0xff;
                    }
                    for (int i = 6; i < bytes.length; i += mac.length) {
                        System.arraycopy(mac, 0, bytes, i, mac.length);
                    }

                    InetAddress address = InetAddress.getByName(ipString);
                    // Sent by UDP to port 7 of the URL host. The socket is closed even when send
                    // fails.
                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 7);
                    DatagramSocket socket = new DatagramSocket();
                    try {
                        socket.send(packet);
                    } finally {
                        socket.close();
                    }
                } catch (Exception me) {
                    // Any failure here, such as an unresolvable host or a socket error, is logged
                    // and swallowed so the HTTP request still goes out.
                    Log.e("wh.p", "Error while sending magic packet", me);
                }
            }
            Response response = chain.proceed(originalRequest);
            return response;
        }
    }

    /**
     * Trust manager whose checks are empty, so any client or server certificate chain is accepted,
     * and which advertises no accepted issuers.
     */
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

    /**
     * Wraps a Cookie for cookieStore, with equality over name, domain, path, secure and hostOnly
     * only. Value and expiry are ignored, so a newer cookie with the same identity equals the
     * stored one.
     */
    public static final class CookieKey {
        public final Cookie cookie;

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CookieKey)) {
                return false;
            } else {
                Cookie that = ((CookieKey) other).cookie;
                return that.name().equals(this.cookie.name()) &&
                        that.domain().equals(this.cookie.domain()) &&
                        that.path().equals(this.cookie.path()) &&
                        that.secure() == this.cookie.secure() &&
                        that.hostOnly() == this.cookie.hostOnly();
            }
        }

        @Override
        public int hashCode() {
            // Uses the same five fields as equals, so equal keys always hash alike.
            int hash = 17;
            hash = 31 * hash + this.cookie.name().hashCode();
            hash = 31 * hash + this.cookie.domain().hashCode();
            hash = 31 * hash + this.cookie.path().hashCode();
            hash = 31 * hash + (this.cookie.secure() ? 0 : 1);
            hash = 31 * hash + (this.cookie.hostOnly() ? 0 : 1);
            return hash;
        }

        public CookieKey(Cookie cookie) {
            this.cookie = cookie;
        }
    }

    /**
     * Returns a client derived from client, rebuilt only when none is cached or the trust mode
     * differs from the last call. Example: getClient(true) then getClient(false) rebuilds twice,
     * while a second getClient(false) returns the same instance. client must already have been set
     * by configure.
     */
    @Override
    public final OkHttpClient getClient(boolean trustAllCerts) {
        if (cachedClient == null || trustAllCerts != cachedTrustAll) {
            OkHttpClient.Builder builder = client.newBuilder();
            builder.retryOnConnectionFailure(false);
            if (trustAllCerts) {
                trustAllCertificates(builder);
            }
            cachedClient = builder.build();
            cachedTrustAll = trustAllCerts;
        }
        return cachedClient;
    }

    /**
     * Adds each header parsed from the URL's "|name=value" suffixes to the builder. The names come
     * lower-cased from parseHeaders, which OkHttp matches case-insensitively.
     */
    public final void addHeaders(String url, Request.Builder requestBuilder) {
        if (!TextUtils.isEmpty(url)) {
            final HashMap<String, String> headers = this.parseHeaders(url);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                final String key = entry.getKey();
                final String val = entry.getValue();
                requestBuilder.addHeader(key, val);
            }
        }
    }

    /**
     * The jar is backed by cookieStore rather than its own state, so cookies survive a new
     * configure call on the same object.
     */
    public CookieJar createCookieJar() {
        return new CookieJar() {
            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = new ArrayList();
                synchronized (cookieStore) {
                Iterator iterator = cookieStore.iterator();

                while (iterator.hasNext()) {
                    Cookie cookie = ((CookieKey) iterator.next()).cookie;
                    // Expired cookies are removed through the iterator, which allows the set to
                    // change during the loop.
                    if (cookie.expiresAt() < System.currentTimeMillis()) {
                        iterator.remove();
                    } else {
                        String cookiePath = cookie.path();
                        String urlPath = url.encodedPath();
                        // A path matches when it equals the cookie path, or extends it at a '/'
                        // boundary. Example: cookie path "/api" matches "/api/x" but not "/apix",
                        // and a cookie path ending in '/' matches any longer path under it. charAt
                        // stays in range because startsWith without equality means the URL path is
                        // longer.
                        boolean pathMatch = urlPath.equals(cookiePath) ||
                                (urlPath.startsWith(cookiePath) &&
                                        (cookiePath.endsWith("/") || urlPath.charAt(cookiePath.length()) == '/'));

                        final String uHost = url.host();
                        // Host-only cookies need the exact host. Others also match any subdomain,
                        // so domain d matches host x.d.
                        boolean domainMatch = cookie.hostOnly() ? uHost.equals(cookie.domain()) : (uHost.equals(cookie.domain()) || uHost.endsWith("." + cookie.domain()));

                        boolean hostOnlyMatch = pathMatch && domainMatch;
                        // Secure cookies are sent only to https URLs.
                        boolean res = hostOnlyMatch && (!cookie.secure() || "https".equals(url.scheme()));
                        if (res) {
                            cookies.add(cookie);
                        }
                    }
                }
                return cookies;
                }
            }

            @Override
            public void saveFromResponse(HttpUrl model, List<Cookie> cookies) {
                Set<CookieKey> objects = cookieStore;

                List mm = new ArrayList();
                Iterator iterator = cookies.iterator();
                while (iterator.hasNext()) {
                    Cookie cookie = (Cookie) iterator.next();
                    CookieKey key = new CookieKey(cookie);
                    mm.add(key);
                }

                Iterable items = mm;
                synchronized (cookieStore) {
                Iterator iterator2 = items.iterator();
                while (iterator2.hasNext()) {
                    CookieKey key = (CookieKey) iterator2.next();
                    // The key is removed before it is added because LinkedHashSet.add keeps an
                    // existing equal element; without the removal, a new value or expiry for the
                    // same cookie would be dropped. The removal also moves the cookie to the end
                    // of the iteration order.
                    objects.remove(key);
                    objects.add(key);
                }
                }
            }
        };
    }

    /**
     * Installs challenge-based authentication when both username and password are non-empty. An
     * authenticator answers challenges with Digest or Basic, depending on the scheme keyed below,
     * and stores the result in a cache shared with an interceptor added to the builder. Otherwise
     * the builder is left unchanged.
     */
    public void addBasicAuth(final OkHttpClient.Builder clientBuilder, String username, String password) {
        final boolean emptyUsername = TextUtils.isEmpty(username);
        final boolean emptyPassword = TextUtils.isEmpty(password);
        if (!emptyUsername && !emptyPassword) {
            final ConcurrentHashMap cache = new ConcurrentHashMap<>();
            if (username == null || password == null) {
                throw new IllegalArgumentException("username and password cannot be null");
            }
            com.burgstaller.okhttp.digest.Credentials credentials = new com.burgstaller.okhttp.digest.Credentials(username, password);
            final com.burgstaller.okhttp.basic.BasicAuthenticator basicAuthenticator = new com.burgstaller.okhttp.basic.BasicAuthenticator(credentials);
            final com.burgstaller.okhttp.digest.DigestAuthenticator digestAuthenticator = new com.burgstaller.okhttp.digest.DigestAuthenticator(credentials);
            com.burgstaller.okhttp.DispatchingAuthenticator.Builder map = new com.burgstaller.okhttp.DispatchingAuthenticator.Builder();
            map.with("digest".toLowerCase(Locale.getDefault()), digestAuthenticator);
            map.with("basic".toLowerCase(Locale.getDefault()), basicAuthenticator);
            final com.burgstaller.okhttp.DispatchingAuthenticator multiAuthenticator = map.build();
            final com.burgstaller.okhttp.CachingAuthenticatorDecorator cachingAuthenticator = new com.burgstaller.okhttp.CachingAuthenticatorDecorator(multiAuthenticator, cache);
            clientBuilder.authenticator(cachingAuthenticator);
            final com.burgstaller.okhttp.AuthenticationCacheInterceptor cachingInterceptor = new com.burgstaller.okhttp.AuthenticationCacheInterceptor(cache);
            clientBuilder.interceptors().add(cachingInterceptor);
        }
    }

    public void addAuthInterceptor(final OkHttpClient.Builder clientBuilder, final boolean fixedCredentials, String basicAuthUser, String basicAuthPassword) {
        final BasicAuthInterceptor authInterceptor = new BasicAuthInterceptor(basicAuthUser, basicAuthPassword, fixedCredentials);
        clientBuilder.interceptors().add(authInterceptor);
    }

    /**
     * Makes the builder accept any server certificate and any host name. An SSLContext initialised
     * with trustManagers supplies the socket factory, and the same manager is passed alongside it.
     * If the SSLContext cannot be created or initialised, the builder keeps its default TLS
     * settings.
     */
    public final void trustAllCertificates(OkHttpClient.Builder clientBuilder) {
        final TrustManager[] trustCerts = this.trustManagers;
        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustCerts, new SecureRandom());

            final SSLSocketFactory factory = sslContext.getSocketFactory();
            X509TrustManager manager = (X509TrustManager) trustCerts[0];
            clientBuilder.sslSocketFactory(factory, manager);

            HostnameVerifier verifier = new AllowAllHostnameVerifier();
            clientBuilder.hostnameVerifier(verifier);
        } catch (NoSuchAlgorithmException e) {
            // keep the default TLS settings
        } catch (KeyManagementException e) {
            // keep the default TLS settings
        }
    }

    /**
     * Collects every "|name=value" suffix into a map with lower-cased names. Pairs whose name or
     * value is blank are skipped, and a repeated name keeps the last value. Example:
     * "a.ts|Referer=x|referer=y" gives {referer=y}.
     */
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
        // The unchecked cast is erased, so the Throwable is thrown unchanged. The declared return
        // type exists only so call sites can write "throw".
        throw (T) thrown;
    }
}
