/*
 * Wraps a token payload under js; the token has a getter, but the random field does not.
 */
package api.response;

public class TokenResponse {
    private TokenPayload js;

    public final TokenPayload getPayload() { return js; }

    public static class TokenPayload {
        private String token;
        private String random;

        public final String getToken() { return token; }
    }
}
