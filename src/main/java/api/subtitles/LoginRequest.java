/*
 * Carries a username and password fixed at construction; neither field has a getter, so the class
 * itself exposes nothing.
 */
package api.subtitles;

public class LoginRequest {
    private final String username;
    @SuppressWarnings("FieldCanBeLocal")
    private final String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
