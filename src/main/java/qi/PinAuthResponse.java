/*
 * Holds a PIN record whose id, code and auth token are readable through getters; the other fields,
 * such as expiry and trust, have no getters here.
 */
package qi;

public class PinAuthResponse {

    private String authToken;
    private String clientIdentifier;
    private String code;
    private String createdAt;
    private String expiresAt;
    private String qr;
    private Boolean trusted;

    private Integer expiresIn;
    private Integer id;

    public final String getAuthToken() {
        return this.authToken;
    }

    public final String getCode() {
        return this.code;
    }

    public final Integer getId() {
        return this.id;
    }
}
