package app.epg2;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import lf.d0_2;
import lf.v_2;
import lf.z_2;

public final class UserAgentInterceptor implements v_2 {
    public final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public final d0_2 a(qf.f_2 chain) {
        final z_2 originalRequest = chain.e;
        try {
            // only set a user agent when the request has none
            if (TextUtils.isEmpty(originalRequest.c.d("user-agent"))) {
                final z_2.a_2 requestBuilder = originalRequest.a();
                requestBuilder.c("User-Agent", this.userAgent);
                z_2 modifiedRequest = new z_2(requestBuilder);
                d0_2 response = chain.b(modifiedRequest);
                return response;
            }
            return chain.b(originalRequest);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw sneakyThrow(e);
            }
            Log.e("wh.p", "Error while setting userAgent intercept", e);
            throw sneakyThrow(new IOException("Error while setting userAgent intercept", e));
        }
    }

    // rethrows checked exceptions, as the interceptor method declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
