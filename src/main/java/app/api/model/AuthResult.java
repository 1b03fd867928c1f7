/*
 * Holds a sign-in response: an access token and a nested user record exposing only its id; no
 * method here assigns any field.
 */
package app.api.model;

public class AuthResult {
    private String AccessToken;
    private AuthUser User;

    public class AuthUser {
        private String Id;

        public AuthUser() {
        }

        public final String getId() {
            return this.Id;
        }
    }

    public final String getAccessToken() {
        return this.AccessToken;
    }

    public final AuthUser getUser() {
        return this.User;
    }
}
