/*
 * Extends the HTTP client to sign in to the media server and rewrite outgoing requests. Static
 * state is shared by every instance: serverUrl and serverPort, accessToken (which holds the user
 * id), and httpHeaders (which carries the token header). addBasicAuth installs an interceptor that
 * first retries a request through addAuthHeaders when a token header exists. When the token is
 * missing or the server answers 401, it posts the credentials to /Users/AuthenticateByName, stores
 * the returned id and token, and replays the request. httpHeaders must be set before any request
 * runs, because both paths read it.
 */
package app.network;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.api.model.AuthResult;
import app.epg2.WolHttpClient;
import com.google.gson.Gson;

import dto.AuthenticateRequest;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Media Server http client.
 */
public final class MediaServerClient extends WolHttpClient {
    public static final ArrayMap<Integer, MediaServerClient> instances = new ArrayMap<>();
    public static String serverUrl;
    public static int serverPort;
    public static String accessToken;
    public static Headers httpHeaders;

    /**
     * Builds a copy of the request with three changes: the userId placeholder is replaced, the
     * stored headers are added, and the POST body is rewritten.
     */
    public static Request addAuthHeaders(MediaServerClient mediaServerClient, Request request) {
        Request.Builder builder = request.newBuilder();
        RequestBody body = request.body();

        // update user id
        HttpUrl url = request.url();
        String userId = null;
        // Only a userId query value that is literally "{UserId}" is replaced. For example,
        // ?userId={UserId} becomes ?userId=<stored id>, moved to the end of the query because the
        // old parameter is removed first.
        if (accessToken != null && (userId = getUserId(url)) != null && "{UserId}".equals(userId)) {
            HttpUrl.Builder requestBuilder = url.newBuilder();
            String value = accessToken;
            removeUserIdFromPath(requestBuilder);
            requestBuilder.addQueryParameter("userId", value);
            url = requestBuilder.build();
        }
        builder.url(url);

        // add headers
        Headers.Builder headersBuilder = request.headers().newBuilder();
        // Stored headers are added on top of the request's own headers rather than replacing them.
        // addUnsafeNonAscii accepts non-ASCII values without throwing.
        for (int i = 0, size = httpHeaders.size(); i < size; i++) {
            String name = httpHeaders.name(i);
            String value = httpHeaders.value(i);
            headersBuilder.addUnsafeNonAscii(name, value);
        }
        builder.headers(headersBuilder.build());

        // update body with user id
        String method = request.method();
        // Every POST is serialized to UTF-8 text while a user id is known. Its "{UserId}"
        // placeholders are substituted, and the result is re-sent as JSON whatever its original
        // media type was.
        if (accessToken != null && "POST".equals(method)) {
            String buffer = null;
            try {
                Buffer buffer2 = new Buffer();
                body.writeTo(buffer2);
                buffer = buffer2.readUtf8();
            } catch (IOException e) {
            }
            body = RequestBody.Companion.create(buffer.replace("{UserId}", accessToken), MediaType.Companion.get("application/json; charset=utf-8"));
        }
        // The method is set again so that the possibly new body is attached.
        builder.method(method, body);
        return builder.build();
    }

    // value of the first "userId" query parameter
    private static String getUserId(HttpUrl url) {
        return url.queryParameter("userId");
    }

    // removes every "userId" query parameter
    private static HttpUrl.Builder removeUserIdFromPath(HttpUrl.Builder builder) {
        builder.removeAllQueryParameters("userId");
        return builder;
    }

    @Override
    public final void addBasicAuth(OkHttpClient.Builder builder, String username, String password) {
        // With no username, no interceptor is added and requests go out unchanged.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Response response = null;
                // When a token header exists, the request is tried with auth first, and any
                // response other than 401 is returned as is.
                if (httpHeaders.get("x-mediabrowser-token") != null) {
                    response = chain.proceed(addAuthHeaders(MediaServerClient.this, request));
                }
                if (response != null && response.code() != 401) {
                    return response;
                }
                // The 401 response is closed before signing in again so that its connection is
                // freed.
                if (response != null) {
                    response.close();
                }
                String json = new Gson().toJson(new AuthenticateRequest(
                        username
                        , !TextUtils.isEmpty(password) ? password : null));
                Request.Builder builder = new Request.Builder();
                // The sign-in request carries the stored headers but skips addAuthHeaders.
                builder.headers(httpHeaders);
                builder.method("POST", RequestBody.Companion.create(json, MediaType.Companion.get("application/json; charset=utf-8")));
                builder.url(String.format(Locale.ROOT, "%s:%d/Users/AuthenticateByName", serverUrl, serverPort));
                response = chain.proceed(builder.build());
                // Any status other than 200 fails the call with an IOException.
                if (response.code() != 200) {
                    response.close();
                    throw new IOException("Unable to authenticate");
                }
                AuthResult result = new Gson().fromJson(response.body().charStream(), AuthResult.class);
                response.body().close();
                response.close();
                // Locking the class serializes updates from concurrent calls. httpHeaders is
                // replaced by a new immutable copy in which set overwrites any earlier token.
                synchronized (MediaServerClient.class) {
                    if (result.getUser() != null) {
                        accessToken = result.getUser().getId();
                    }
                    if (result.getAccessToken() != null) {
                        Headers.Builder headersBuilder = httpHeaders.newBuilder();
                        headersBuilder.set("x-mediabrowser-token", result.getAccessToken());
                        httpHeaders = headersBuilder.build();
                    }
                }
                // The original request is replayed with the refreshed values, and this response is
                // returned even if it is another 401.
                return chain.proceed(addAuthHeaders(MediaServerClient.this, request));
            }
        };
        builder.addInterceptor(interceptor);
    }
}
