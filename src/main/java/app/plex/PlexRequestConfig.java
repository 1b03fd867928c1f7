/*
 * HTTP client configuration that adds Plex client identification headers to every request.
 * configure runs the parent setup and then derives the device name, product label, app version,
 * platform and client id from the context. The interceptor added by addAuthInterceptor reads those
 * fields each time a request is sent. configure therefore has to run before any request goes out,
 * or the headers are built from unset fields.
 */
package app.plex;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;

import java.util.Map;

import app.settings2.DeviceUtils;

import app.settings.TvSettings;

import app.epg2.WolHttpClient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class PlexRequestConfig extends WolHttpClient {
    public static final ArrayMap<Integer, PlexRequestConfig> CACHE = new ArrayMap<>();


    public String deviceName;
    public String product;
    public String version;
    public String platform;
    public String clientId;


    @Override
    public final void configure(Context context, Boolean trustAllHosts, String certRequirement, int readTimeout, boolean followRedirects, boolean retryOnConnectionFailure, boolean useSubtitleAuth, String fingerprintProp, String fingerprint, String subtitleResponseCode, Map<String, Object> map, boolean updateAuth) {
        super.configure(context, trustAllHosts, certRequirement, readTimeout, followRedirects, retryOnConnectionFailure, useSubtitleAuth, fingerprintProp, fingerprint, subtitleResponseCode, map, updateAuth);
        String deviceName = DeviceUtils.getAppName(context, false);
        this.deviceName = deviceName;
        // If getAppName returns X, the product header reads "Plex for X".
        this.product = "Plex for " + deviceName;
        this.version = DeviceUtils.getAppVersionName(context);
        this.platform = "Android";
        // The X-Plex-Client-Identifier sent to Plex is whatever TvSettings reports as the device
        // id.
        this.clientId = new TvSettings(context).getDeviceId();
    }


    @Override
    public final void addAuthInterceptor(OkHttpClient.Builder builder, boolean encodeValue, String subtitleAuthUrl, String subtitleToken) {
        // Adds the Plex client headers to every request
        final Interceptor interceptor = new Interceptor() {

            @Override
            public final Response intercept(Interceptor.Chain chain) throws IOException {
                // header() replaces any existing value with the same name, so these values
                // override headers set by the caller.
                Request.Builder requestBuilder = chain.request().newBuilder();
                requestBuilder.header("X-Plex-Product", product);
                requestBuilder.header("X-Plex-Version", version);
                requestBuilder.header("X-Plex-Platform", platform);
                // The Build values describe the running device and are read again for each
                // request.
                requestBuilder.header("X-Plex-Platform-Version", Build.VERSION.RELEASE);
                requestBuilder.header("X-Plex-Client-Identifier", clientId);
                requestBuilder.header("X-Plex-Device", Build.MODEL);
                requestBuilder.header("X-Plex-Device-Name", deviceName);
                requestBuilder.header("X-Plex-Model", Build.PRODUCT);
                return chain.proceed(requestBuilder.build());
            }
        };
        // Because this is an application interceptor, OkHttp runs it once per call, even when the
        // call follows redirects.
        builder.addInterceptor(interceptor);
    }
}
