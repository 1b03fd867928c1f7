/*
 * OkHttp interceptor that gives each outgoing request the configured User-Agent unless the request
 * already carries one. An agent set per request, such as a user-agent header taken from a URL
 * suffix, therefore wins over the default. I/O failures pass through unchanged; any other failure
 * is logged and rethrown wrapped in an IOException.
 */
package app.epg2;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class UserAgentInterceptor implements Interceptor {
    public final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) {
        final Request originalRequest = chain.request();
        try {
            // only set a user agent when the request has none
            if (TextUtils.isEmpty(originalRequest.header("user-agent"))) {
                final Request.Builder requestBuilder = originalRequest.newBuilder();
                requestBuilder.header("User-Agent", this.userAgent);
                Request modifiedRequest = requestBuilder.build();
                Response response = chain.proceed(modifiedRequest);
                return response;
            }
            return chain.proceed(originalRequest);
        } catch (Exception e) {
            // IOException is what OkHttp expects from interceptors, so it is rethrown untouched.
            // sneakyThrow lets it escape even though this override declares no checked exceptions.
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
        // The cast to T is erased at runtime, so any Throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
