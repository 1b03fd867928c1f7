/*
 * Holds a login reply whose only exposed value is the token; the base URL, status and nested user
 * quota fields are kept but unread by this class.
 */
package api.subtitles;

public class LoginResponse {
    private String base_url;
    private Integer status;
    private String token;
    @SuppressWarnings("unused")
    private UserInfo user;

    public final String getToken() {
        return token;
    }

    @SuppressWarnings("unused")
    public static class UserInfo {
        private Integer allowed_downloads;
        private Integer allowed_translations;
        private Integer user_id;
    }
}
