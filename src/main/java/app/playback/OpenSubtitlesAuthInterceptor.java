package app.playback;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import api.subtitles.LoginRequest;
import api.subtitles.LoginResponse;
import api.subtitles.StatusResponse;

/**
 * Login state lives in static fields on SubtitleClient, so every instance shares one token and one
 * set of credentials.
 */
public final class OpenSubtitlesAuthInterceptor implements lf.v_2 {
    public final SubtitleClient client;
    public final String username;
    public final String password;

    public OpenSubtitlesAuthInterceptor(SubtitleClient client, String username, String password) {
        this.client = client;
        this.username = username;
        this.password = password;
    }

    @Override
    public lf.d0_2 a(qf.f_2 chain) throws IOException {
        lf.z_2 request = chain.e;
        lf.d0_2 response = null;

        // The authentication token is kept and only reset when username or password changes
        if (!(Objects.equals(username, SubtitleClient.username)
                    && Objects.equals(password, SubtitleClient.password))) {
            // On this path response stays null, so authToken is cleared below whatever the logout
            // returns.
            if (SubtitleClient.authToken != null) {
                // Logout with old login
                if (SubtitleClient.authToken == null)
                    throw new IllegalStateException();

                lf.z_2.a_2 logoutBuilder = new lf.z_2.a_2();
                // Logout uses DELETE
                logoutBuilder.g(Uri.parse("https://api.opensubtitles.com/api/v1/")
                                .buildUpon()
                                .appendEncodedPath("logout")
                                .build()
                                .toString());
                logoutBuilder.d(client.buildAuthorizedHeaders());
                logoutBuilder.e("DELETE", lf.c0_2.a);
                try (lf.d0_2 logoutResponse = chain.b(new lf.z_2(logoutBuilder))) {
                    if (logoutResponse.H && logoutResponse.y != null) {
                        StatusResponse logoutStatus = (StatusResponse) new ta.i_2().d(StatusResponse.class, logoutResponse.y.a());
                        if (logoutStatus != null) {
                            if (Objects.equals(logoutStatus.getStatus(), 200))
                                SubtitleClient.authToken = null;
                        }
                    }
                }
            }

            // Since username and password has changed we will want to login again
            SubtitleClient.username = username;
            SubtitleClient.password = password;
            SubtitleClient.loggedIn = false;
        } else if (SubtitleClient.authToken != null) {
            response = chain.b(request);
        }

        // A 500 falls through, the token is dropped, and the request is retried after login.
        if (response != null && response.v != 500) {
            return response;
        }

        SubtitleClient.authToken = null;

        // loggedIn is set after a 401 on login and blocks further logins until the credentials
        // change. When response is null, the request goes out without a fresh login.
        if (SubtitleClient.username == null || SubtitleClient.password == null || SubtitleClient.loggedIn) {
            // No need to login, abort interception
            if (response != null)
                return response;
        } else {
            // The 500 response is closed before the chain is used again.
            if (response != null)
                response.close();

            if (SubtitleClient.username == null || SubtitleClient.password == null)
                throw new IllegalArgumentException();
            String loginJson = new ta.i_2().j(new LoginRequest(SubtitleClient.username, SubtitleClient.password));
            lf.a0_2 emptyBody = lf.c0_2.a;
            lf.b0_2 body = lf.c0_2.a_2.a(loginJson, SubtitleClient.jsonMediaType);

            lf.z_2.a_2 loginBuilder = new lf.z_2.a_2();
            loginBuilder.g(Uri.parse("https://api.opensubtitles.com/api/v1/")
                    .buildUpon()
                    .appendEncodedPath("login")
                    .build()
                    .toString());
            loginBuilder.d(client.authHeaders);
            loginBuilder.e("POST", body);
            try (lf.d0_2 authResponse = chain.b(new lf.z_2(loginBuilder))) {
                if (authResponse.H && authResponse.y != null) {
                    LoginResponse tokenResponse = (LoginResponse) new ta.i_2().d(LoginResponse.class, authResponse.y.a());
                    if (tokenResponse != null)
                        SubtitleClient.authToken = tokenResponse.getToken();
                } else {
                    if (authResponse.v == 401) {
                        SubtitleClient.loggedIn = true;
                    } else {
                        Log.d("th.v0", "Unhandled return code: " + authResponse.v);
                    }
                }
            }
        }

        // Only requests already carrying an Authorization header are rewritten: it gets the bearer
        // token or is removed.
        if (request.c.d("Authorization") != null) {
            // When we are logged in we have to append the bearer token
            if (SubtitleClient.authToken != null) {
                lf.z_2.a_2 builder = request.a();
                builder.c("Authorization", "Bearer " + SubtitleClient.authToken);
                request = new lf.z_2(builder);
            } else {
                // Without a token the Authorization header is removed
                lf.z_2.a_2 builder = request.a();
                builder.c.c("Authorization");
                request = new lf.z_2(builder);
            }
        }

        return chain.b(request);
    }
}
