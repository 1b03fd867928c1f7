/*
 * Base for the app's HTTP clients, generic in the client type a subclass builds. Callers go
 * through initialize, which stores the user agent, hands every setting to the subclass's
 * configure, then starts an empty response cache and sets initialized. Later calls return at once
 * until reset2 clears the flag or reset is passed as true. buildUserAgent makes a default agent
 * string when none was given, and subclasses may override the URL and header hooks.
 */
package app.epg2;

import android.content.Context;
import android.text.TextUtils;
import android.util.LongSparseArray;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.settings2.DeviceUtils;

public abstract class ClientBase<T> {

    public LongSparseArray<Object> responseCache;
    public String userAgent;
    public String appVersion;
    public boolean initialized = false;

    public void reset2() {
        this.initialized = false;
    }

    public String getUserAgent(Context context) {
        return this.buildUserAgent(context);
    }

    public HashMap parseHeaders(String path) {
        return new HashMap();
    }

    public void initialize(
            final Context context,
            final Boolean verifyPeer,
            final String baseUrl,
            final int timeout,
            final boolean basicAuth,
            final boolean skipServerVerification,
            final boolean fixedCredentials,
            final String basicAuthUser,
            final String basicAuthPassword,
            final String userAgent,
            final String macAddress,
            final Map extra,
            final boolean reset) {
        // A configured client is kept. Only a first call, a call after reset2, or reset=true
        // reaches configure.
        if (this.initialized && !reset) {
            return;
        }

        // set new user agent
        this.userAgent = userAgent;

        // The agent is stored before configure so that a subclass calling buildUserAgent there
        // sees it. An empty value makes buildUserAgent generate a default instead.
        this.configure(
                context, verifyPeer, baseUrl, timeout, basicAuth, skipServerVerification, fixedCredentials, basicAuthUser, basicAuthPassword, macAddress, extra, reset);
        // Cache and flag are set only after configure returns, so an exception there leaves
        // initialized false and a later call tries again.
        this.responseCache = new LongSparseArray<>();
        this.initialized = true;
    }

    public abstract boolean download(String filePath, OutputStream output, Integer timeout);

    public abstract void configure(Context context, Boolean verifyPeer, String baseUrl, int timeout, boolean basicAuth, boolean skipServerVerification,
                                   boolean fixedCredentials, String basicAuthUser, String basicAuthPassword, String macAddress, Map<String, Object> extra, boolean reset);

    public abstract T getClient(boolean trustAllCerts);

    /**
     * The client for playback requests: the alternate one when alternate is set (as getClient)
     */
    public final T getHttpClient(boolean alternate) {
        return getClient(alternate);
    }

    /**
     * Return the URL a request for url ends at; the clients follow redirects themselves, so this
     * is url unless a subclass knows better
     */
    public String getRedirectUrl(String url) {
        return url;
    }

    public String stripCredentials(String url) {
        return url;
    }

    public String buildUserAgent(Context context) {
        // The string is built once. After the first call userAgent is non-empty and is returned as
        // is. Example: name Tv, version 2.1, model M and release 14 give "Tv/2.1 (M, Android 14)".
        if (TextUtils.isEmpty(this.userAgent)) {
            String name = DeviceUtils.getAppName(context, true);

            if (this.appVersion == null) {
                this.appVersion = DeviceUtils.getAppVersionName(context);
            }

            // A version that could not be read shows as "?" in the agent string.
            String appVersion = (this.appVersion == null) ? "?" : this.appVersion;
            String deviceModel = android.os.Build.MODEL;
            String androidVersion = android.os.Build.VERSION.RELEASE;
            this.userAgent = name + "/" + appVersion + " (" + deviceModel + ", Android " + androidVersion + ")";
        }
        return this.userAgent;
    }
}
