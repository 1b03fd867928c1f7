package app.network;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.api.model.AuthResult;
import app.epg2.WolHttpClient;
import app.http.Headers;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.HttpUrl;
import app.http.Interceptor;
import app.http.MediaType;
import app.http.RequestBody;
import app.http.chain.InterceptorChain;
import app.http.url.UrlEncoding;
import app.http.util.HeaderUtils;
import app.io.Buffer;
import app.json.JsonParser;
import app.progression.ProgressionUtil;
import app.ranges.IntProgression;
import app.ranges.Ranges;

import dto.AuthenticateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Media Server http client.
 */
public final class MediaServerClient extends WolHttpClient {
    /**
     * Shared by all instances. accessToken holds the user id from the last login; the token itself
     * lives in httpHeaders.
     */
    public static final ArrayMap<Integer, MediaServerClient> instances = new ArrayMap<>();
    public static String serverUrl;
    public static int serverPort;
    public static String accessToken;
    public static Headers httpHeaders;

    /**
     * Puts the user id in place of the "{UserId}" query value and in POST bodies, and adds the
     * shared headers.
     */
    public static HttpRequest addAuthHeaders(MediaServerClient mediaServerClient, HttpRequest request) {
        HttpRequest.HttpRequestBuilder builder = request.newBuilder();
        RequestBody body = request.body;

        // update user id
        HttpUrl url = request.url;
        String userId = null;
        // Only the first userId parameter is inspected, and only the literal placeholder is
        // replaced.
        if (accessToken != null && (userId = getUserId(url)) != null && "{UserId}".equals(userId)) {
            HttpUrl.Builder requestBuilder = url.newBuilder();
            String value = accessToken;
            // All userId pairs are removed and one is appended, so "?userId={UserId}&x=1" becomes
            // "?x=1&userId=<id>".
            removeUserIdFromPath(requestBuilder);
            if (requestBuilder.encodedQueryNamesAndValues == null) {
                requestBuilder.encodedQueryNamesAndValues = new ArrayList<>();
            }
            requestBuilder.encodedQueryNamesAndValues.add(UrlEncoding.canonicalize("userId", 0, 0, " !\"#$&'(),/:;<=>?@[]\\^`{|}~", 91));
            requestBuilder.encodedQueryNamesAndValues.add(value != null ? UrlEncoding.canonicalize(value, 0, 0, " !\"#$&'(),/:;<=>?@[]\\^`{|}~", 91) : null);
            url = requestBuilder.build();
        }
        builder.url = url;

        // add headers
        Headers.Builder headersBuilder = request.headers.newBuilder();
        for (int i = 0, size = httpHeaders.size(); i < size; i++) {
            String name = httpHeaders.name(i);
            String value = httpHeaders.value(i);
            HeaderUtils.addLenient(headersBuilder, name, value);
        }
        builder.headers(headersBuilder.build());

        // update body with user id
        String method = request.method;
        // Every "{UserId}" in a POST body is replaced. The body is rebuilt as UTF-8 JSON whatever
        // its original type.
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
        builder.method(method, body);
        return new HttpRequest(builder);
    }

    // value of the first "userId" query parameter
    private static String getUserId(HttpUrl url) {
        List<String> pathSegments;
        if ((pathSegments = url.queryNamesAndValues) != null) {
            // Names sit at even indexes with each value at index + 1, e.g. size 4 checks 0 and 2.
            // An empty list skips the loop.
            IntProgression range = Ranges.step(Ranges.until(0, pathSegments.size()), 2);
            int first = range.first;
            int last = range.last;
            int step = range.step;
            if (step > 0 && first <= last || step < 0 && last <= first) {
                while (true) {
                    if ("userId".equals(pathSegments.get(first))) {
                        return pathSegments.get(first + 1);
                    }
                    if (first == last) break;
                    first += step;
                }
            }
        }
        return null;
    }

    // removes every "userId" query parameter
    private static HttpUrl.Builder removeUserIdFromPath(HttpUrl.Builder builder) {
        if (builder.encodedQueryNamesAndValues != null) {
            String encoded = UrlEncoding.canonicalize("userId", 0, 0, " !\"#$&'(),/:;<=>?@[]\\^`{|}~", 91);
            // Walks backwards so removing a pair never shifts pairs not yet visited, e.g. size 6
            // visits 4, 2, 0.
            int i = builder.encodedQueryNamesAndValues.size() - 2;
            int stop = ProgressionUtil.getProgressionLastElement(i, 0, -2);
            if (stop <= i) {
                while (true) {
                    if (encoded.equals(builder.encodedQueryNamesAndValues.get(i))) {
                        builder.encodedQueryNamesAndValues.remove(i + 1);
                        builder.encodedQueryNamesAndValues.remove(i);
                        // Set to null when empty, matching the null state checked at the top, and
                        // the loop ends.
                        if (builder.encodedQueryNamesAndValues.isEmpty()) {
                            builder.encodedQueryNamesAndValues = null;
                            break;
                        }
                    }
                    if (i == stop) {
                        break;
                    }
                    i -= 2;
                }
            }
        }
        return builder;
    }

    @Override
    public final void addBasicAuth(HttpClient.Builder builder, String username, String password) {
        // No username means no interceptor, so requests go out without authentication.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        Interceptor interceptor = new Interceptor() {
            @Override
            public HttpResponse intercept(InterceptorChain chain) throws IOException {
                HttpRequest request = chain.request;
                HttpResponse response = null;
                // Without a token, authentication happens before any attempt with the original
                // request.
                if (httpHeaders.get("x-mediabrowser-token") != null) {
                    response = chain.proceed(addAuthHeaders(MediaServerClient.this, request));
                }
                // Only 401 triggers a login; every other response, errors included, is returned as
                // is.
                if (response != null && response.code != 401) {
                    return response;
                }
                if (response != null) {
                    response.close();
                }
                String json = new JsonParser().toJson(new AuthenticateRequest(
                        username
                        , !TextUtils.isEmpty(password) ? password : null));
                HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder();
                builder.headers(httpHeaders);
                builder.method("POST", RequestBody.Companion.create(json, MediaType.Companion.get("application/json; charset=utf-8")));
                builder.url(String.format(Locale.getDefault(), "%s:%d/Users/AuthenticateByName", serverUrl, serverPort));
                response = chain.proceed(new HttpRequest(builder));
                // Only 200 is accepted; anything else fails the call with an IOException.
                if (response.code != 200) {
                    response.close();
                    throw new IOException("Unable to authenticate");
                }
                AuthResult result = new JsonParser().fromJson(AuthResult.class, response.body.charStream());
                response.body.close();
                response.close();
                // The user id and token are updated independently; a missing one keeps its
                // previous value.
                if (result.getUser() != null) {
                    accessToken = result.getUser().getId();
                }
                if (result.getAccessToken() != null) {
                    Headers.Builder headersBuilder = httpHeaders.newBuilder();
                    headersBuilder.set("x-mediabrowser-token", result.getAccessToken());
                    httpHeaders = headersBuilder.build();
                }
                // The original request is retried once; a second 401 is returned to the caller.
                return chain.proceed(addAuthHeaders(MediaServerClient.this, request));
            }
        };
        builder.interceptors.add(interceptor);
    }
}
