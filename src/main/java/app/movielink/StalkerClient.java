package app.movielink;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;
import java.util.TimeZone;

import api.response.FlagResponse;
import api.response.TokenResponse;

import app.epg2.WolHttpClient;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP client of a Stalker portal, one per provider id. Every request carries the MAC cookie and
 * the STB headers; the first request (and one after the portal refuses the token) runs the
 * handshake for a token, and with a login configured, do_auth.
 */
public final class StalkerClient extends WolHttpClient {

    public static final ArrayMap<Integer, StalkerClient> instances = new ArrayMap<>();

    public static final String USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";

    public Uri portalUrl;
    public String macAddress;
    public String login;
    public String password;
    public volatile String token;

    /** A refusal of the portal; statusCode is the validation code to report (0: by message). */
    public static final class PortalException extends IOException {
        public final int statusCode;

        public PortalException(String message, int statusCode) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    @Override
    public void configure(Context context, Boolean verifyPeer, String baseUrl, int port, boolean basicAuth, boolean skipServerVerification,
                          boolean fixedCredentials, String basicAuthUser, String basicAuthPassword, String macAddress, Map<String, Object> extra, boolean reset) {
        // The MAC names the set-top box here, so no wake-on-lan is set up for it.
        super.configure(context, verifyPeer, baseUrl, port, false, skipServerVerification, fixedCredentials, null, null, null, extra, reset);
        this.portalUrl = toPortalUrl(baseUrl, port);
        // The setup wizard keeps the box's MAC in the source's options (extras) as "stalker_mac".
        this.macAddress = extra != null && extra.get("stalker_mac") != null ? extra.get("stalker_mac").toString() : macAddress;
        this.login = basicAuthUser;
        this.password = basicAuthPassword;
        this.token = null;
        this.client = this.client.newBuilder().addInterceptor(new PortalInterceptor()).build();
        this.cachedClient = null;
    }

    /**
     * "http://host" gives "http://host:port/portal.php"; a path ending in "/c" (the STB page) is
     * replaced by "server/load.php" beside it; any other path is used as given.
     */
    public static Uri toPortalUrl(String baseUrl, int port) {
        if (TextUtils.isEmpty(baseUrl))
            return Uri.EMPTY;
        Uri uri = Uri.parse(baseUrl);
        Uri.Builder builder = uri.buildUpon();
        if (uri.getPort() < 0 && port > 0)
            builder.encodedAuthority(uri.getEncodedAuthority() + ":" + port);
        String path = uri.getPath();
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            builder.path("/portal.php");
        } else if (path.endsWith("/c") || path.endsWith("/c/")) {
            builder.path(path.substring(0, path.lastIndexOf("/c")) + "/server/load.php");
        }
        return builder.build();
    }

    public Uri getPortalUrl() {
        return portalUrl;
    }

    /** The STB profile (version, timezone, locale). */
    public Uri getProfileUri() {
        return portalUrl.buildUpon()
                .appendQueryParameter("type", "stb")
                .appendQueryParameter("action", "get_profile")
                .appendQueryParameter("hd", "1")
                .appendQueryParameter("JsHttpRequest", "1-xml").build();
    }

    /** The account (phone, end date). */
    public Uri getAccountInfoUri() {
        return portalUrl.buildUpon()
                .appendQueryParameter("type", "account_info")
                .appendQueryParameter("action", "get_main_info")
                .appendQueryParameter("JsHttpRequest", "1-xml").build();
    }

    public Uri getHandshakeUri() {
        return portalUrl.buildUpon()
                .appendQueryParameter("type", "stb")
                .appendQueryParameter("action", "handshake")
                .appendQueryParameter("token", "")
                .appendQueryParameter("JsHttpRequest", "1-xml").build();
    }

    public Uri getAuthUri() {
        return portalUrl.buildUpon()
                .appendQueryParameter("type", "stb")
                .appendQueryParameter("action", "do_auth")
                .appendQueryParameter("login", login)
                .appendQueryParameter("password", password)
                .appendQueryParameter("JsHttpRequest", "1-xml").build();
    }

    public Request.Builder portalRequest(Request.Builder builder) {
        String mac = macAddress != null ? macAddress.toUpperCase() : "";
        builder.header("Cookie", "mac=" + Uri.encode(mac) + "; stb_lang=en; timezone=" + Uri.encode(TimeZone.getDefault().getID()));
        builder.header("User-Agent", USER_AGENT);
        builder.header("X-User-Agent", "Model: MAG250; Link: WiFi");
        return builder;
    }

    /** Runs the handshake (and do_auth with a login) through the chain; sets token. */
    public void authenticate(Interceptor.Chain chain) throws IOException {
        Gson gson = new Gson();
        String body;
        try (Response response = chain.proceed(portalRequest(new Request.Builder().url(getHandshakeUri().toString())).build())) {
            if (!response.isSuccessful())
                throw new IOException(String.format("status code: %d", response.code()));
            body = response.body().string();
        }
        TokenResponse handshake;
        try {
            handshake = gson.fromJson(body, TokenResponse.class);
        } catch (RuntimeException e) {
            throw new PortalException(body.trim(), 16);
        }
        String newToken = handshake != null && handshake.getPayload() != null ? handshake.getPayload().getToken() : null;
        if (TextUtils.isEmpty(newToken))
            throw new PortalException("No token from portal", 16);
        token = newToken;
        if (!TextUtils.isEmpty(login)) {
            try (Response response = chain.proceed(portalRequest(new Request.Builder().url(getAuthUri().toString()))
                    .header("Authorization", "Bearer " + token).build())) {
                FlagResponse auth = response.isSuccessful() ? gson.fromJson(response.body().string(), FlagResponse.class) : null;
                if (auth == null || !auth.getFlag()) {
                    token = null;
                    throw new PortalException("Authorization failed.", 16);
                }
            } catch (RuntimeException e) {
                token = null;
                throw new PortalException("Authorization failed.", 16);
            }
        }
    }

    /** Adds the STB headers and token; a refused token is renewed once. */
    public final class PortalInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            if (token == null)
                authenticate(chain);
            Response response = chain.proceed(portalRequest(original.newBuilder()).header("Authorization", "Bearer " + token).build());
            String text = response.isSuccessful() ? response.peekBody(256).string().trim() : "";
            if (text.startsWith("Authorization failed")) {
                response.close();
                token = null;
                authenticate(chain);
                response = chain.proceed(portalRequest(original.newBuilder()).header("Authorization", "Bearer " + token).build());
                text = response.isSuccessful() ? response.peekBody(256).string().trim() : "";
                if (text.startsWith("Authorization failed")) {
                    response.close();
                    token = null;
                    throw new PortalException(text, 16);
                }
            }
            if (text.startsWith("Device conflict")) {
                response.close();
                throw new PortalException(text, 0);
            }
            return response;
        }
    }
}
