package app.plex;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;

import java.util.Map;

import app.settings2.DeviceUtils;

import app.settings.TvSettings;

import app.epg2.WolHttpClient;

import lf.d0_2;
import lf.v_2;
import lf.x_2;
import lf.z_2;

public final class PlexRequestConfig extends WolHttpClient {
    public static final ArrayMap<String, String> CACHE = new ArrayMap<>();


    public String deviceName;
    public String product;
    public String version;
    public String platform;
    public String clientId;


    @Override
    public final void configure(Context context, Boolean trustAllHosts, String certRequirement, int readTimeout, boolean followRedirects, boolean retryOnConnectionFailure, boolean useSubtitleAuth, String fingerprintProp, String fingerprint, String subtitleResponseCode, Map<String, Object> map, boolean updateAuth) {
        super.configure(context, trustAllHosts, certRequirement, readTimeout, followRedirects, retryOnConnectionFailure, useSubtitleAuth, fingerprintProp, fingerprint, subtitleResponseCode, map, updateAuth);
        // The interceptor reads these fields when each request is sent, so headers carry the
        // values set by the latest configure call.
        String deviceName = DeviceUtils.getAppName(context, false);
        this.deviceName = deviceName;
        // An app name of "X" gives the product "Plex for X".
        this.product = "Plex for " + deviceName;
        this.version = DeviceUtils.getAppVersionName(context);
        this.platform = "Android";
        // The client identifier is the device id from settings, fixed for this config once
        // configure has run.
        this.clientId = new TvSettings(context).getDeviceId();
    }


    @Override
    public final void addAuthInterceptor(x_2.a_2 builder, boolean encodeValue, String subtitleAuthUrl, String subtitleToken) {
        // Adds the Plex client headers to every request
        final v_2 interceptor = new v_2() {

            @Override
            public final d0_2 a(qf.f_2 chain) {
                z_2.a_2 requestBuilder = chain.e.a();
                requestBuilder.c("X-Plex-Product", product);
                requestBuilder.c("X-Plex-Version", version);
                requestBuilder.c("X-Plex-Platform", platform);
                // Platform version, device and model come from the running device's Build values
                // rather than from configure.
                requestBuilder.c("X-Plex-Platform-Version", Build.VERSION.RELEASE);
                requestBuilder.c("X-Plex-Client-Identifier", clientId);
                requestBuilder.c("X-Plex-Device", Build.MODEL);
                requestBuilder.c("X-Plex-Device-Name", deviceName);
                requestBuilder.c("X-Plex-Model", Build.PRODUCT);
                return chain.b(new z_2(requestBuilder));
            }
        };
        // The interceptor only affects clients built from this builder.
        builder.c.add(interceptor);
    }
}
