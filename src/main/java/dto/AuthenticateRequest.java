/*
 * Carries a username and password for authentication, with no accessors.
 */
package dto;

public class AuthenticateRequest {
    private String Username;
    private String Pw;

    public AuthenticateRequest(String Username, String Pw) {
        this.Username = Username;
        this.Pw = Pw;
    }
}
