/*
 * Logs in to the OpenSubtitles REST API when needed and puts the bearer token on outgoing requests
 * that carry an Authorization header. The credentials, the token and the loggedIn flag are static
 * SubtitleClient fields, so every interceptor instance shares one session. Changed credentials log
 * the old token out and reset the flag. A request that has a token is tried once, and a missing
 * token or a 500 or 401 reply leads to a login followed by one more attempt.
 */
package app.playback;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import api.subtitles.LoginRequest;
import api.subtitles.LoginResponse;
import api.subtitles.StatusResponse;

public final class OpenSubtitlesAuthInterceptor implements okhttp3.Interceptor {
    public final SubtitleClient client;
    public final String username;
    public final String password;

    public OpenSubtitlesAuthInterceptor(SubtitleClient client, String username, String password) {
        this.client = client;
        this.username = username;
        this.password = password;
    }

    @Override
    public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
        okhttp3.Request request = chain.request();
        okhttp3.Response response = null;

        // The authentication token is kept and only reset when username or password changes
        if (!(Objects.equals(username, SubtitleClient.username)
                    && Objects.equals(password, SubtitleClient.password))) {
            if (SubtitleClient.authToken != null) {
                // Logout with old login
                if (SubtitleClient.authToken == null)
                    throw new IllegalStateException();

                // The logout carries the old token through buildAuthorizedHeaders. The token is
                // cleared only if the JSON status is 200, but it is cleared again below in either
                // case.
                okhttp3.Request.Builder logoutBuilder = new okhttp3.Request.Builder();
                // Logout uses DELETE
                logoutBuilder.url(Uri.parse("https://api.opensubtitles.com/api/v1/")
                                .buildUpon()
                                .appendEncodedPath("logout")
                                .build()
                                .toString());
                logoutBuilder.headers(client.buildAuthorizedHeaders());
                logoutBuilder.method("DELETE", okhttp3.internal.Util.EMPTY_REQUEST);
                try (okhttp3.Response logoutResponse = chain.proceed(logoutBuilder.build())) {
                    if (logoutResponse.isSuccessful() && logoutResponse.body() != null) {
                        StatusResponse logoutStatus = new com.google.gson.Gson().fromJson(logoutResponse.body().string(), StatusResponse.class);
                        if (logoutStatus != null) {
                            if (Objects.equals(logoutStatus.getStatus(), 200))
                                SubtitleClient.authToken = null;
                        }
                    }
                }
            }

            // Since username and password has changed we will want to login again
            SubtitleClient.username = username;
            // Storing the new pair sends the next call with the same pair into the else-if branch.
            SubtitleClient.password = password;
            // Clearing the flag allows a login for the new pair below.
            SubtitleClient.loggedIn = false;
        } else if (SubtitleClient.authToken != null) {
            // The request goes out as the caller built it, including any Authorization value it
            // already has.
            response = chain.proceed(request);
        }

        // A 500 or 401 falls through, the token is dropped, and the request is retried after login.
        if (response != null && response.code() != 500 && response.code() != 401) {
            return response;
        }

        SubtitleClient.authToken = null;

        // loggedIn is set only after a login answers 401, so it blocks repeated logins until the
        // credentials change. In that case a failed response is returned, and a null response
        // falls through and the request is sent without a token.
        if (SubtitleClient.username == null || SubtitleClient.password == null || SubtitleClient.loggedIn) {
            // No need to login, abort interception
            if (response != null)
                return response;
        } else {
            // The 500 or 401 response is closed before the chain is used again.
            if (response != null)
                response.close();

            if (SubtitleClient.username == null || SubtitleClient.password == null)
                throw new IllegalArgumentException();
            // The credentials are serialized by Gson and sent as JSON with the plain
            // client.headers, because no token exists yet.
            String loginJson = new com.google.gson.Gson().toJson(new LoginRequest(SubtitleClient.username, SubtitleClient.password));
            okhttp3.RequestBody emptyBody = okhttp3.internal.Util.EMPTY_REQUEST;
            okhttp3.RequestBody body = okhttp3.RequestBody.create(loginJson, SubtitleClient.JSON_MEDIA_TYPE);

            okhttp3.Request.Builder loginBuilder = new okhttp3.Request.Builder();
            loginBuilder.url(Uri.parse("https://api.opensubtitles.com/api/v1/")
                    .buildUpon()
                    .appendEncodedPath("login")
                    .build()
                    .toString());
            loginBuilder.headers(client.headers);
            loginBuilder.method("POST", body);
            try (okhttp3.Response authResponse = chain.proceed(loginBuilder.build())) {
                if (authResponse.isSuccessful() && authResponse.body() != null) {
                    LoginResponse tokenResponse = new com.google.gson.Gson().fromJson(authResponse.body().string(), LoginResponse.class);
                    // If the parsed token is null, authToken stays null, and the request below
                    // goes out with its Authorization header removed.
                    if (tokenResponse != null)
                        SubtitleClient.authToken = tokenResponse.getToken();
                } else {
                    if (authResponse.code() == 401) {
                        SubtitleClient.loggedIn = true;
                    } else {
                        // Other failures are only logged and loggedIn stays false, so the next
                        // call tries to log in again.
                        Log.d("th.v0", "Unhandled return code: " + authResponse.code());
                    }
                }
            }
        }

        // Only requests that already carry an Authorization header are rewritten; all others are
        // sent unchanged.
        if (request.header("Authorization") != null) {
            // When we are logged in we have to append the bearer token
            if (SubtitleClient.authToken != null) {
                okhttp3.Request.Builder builder = request.newBuilder();
                builder.header("Authorization", "Bearer " + SubtitleClient.authToken);
                request = builder.build();
            } else {
                // Without a token the Authorization header is removed
                okhttp3.Request.Builder builder = request.newBuilder();
                builder.removeHeader("Authorization");
                request = builder.build();
            }
        }

        // Sends the original request or its rewritten copy. After a 500 or 401, this is the single
        // retry.
        return chain.proceed(request);
    }
}
