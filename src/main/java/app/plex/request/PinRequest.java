package app.plex.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a plex.tv PIN request: the device's public key (as a JWK) and whether a strong PIN is
 * wanted.
 */
public final class PinRequest {
    @SerializedName("jwk")
    public final KeyInfo keyInfo;
    @SerializedName("strong")
    public final Boolean strong;

    public PinRequest(KeyInfo keyInfo, Boolean strong) {
        this.keyInfo = keyInfo;
        this.strong = strong;
    }

    /** RSA public key: modulus n, exponent e (base64) and key id kid. */
    public static final class KeyInfo {
        @SerializedName("kty")
        public final String type = "RSA";
        @SerializedName("n")
        public final String modulus;
        @SerializedName("e")
        public final String exponent;
        @SerializedName("kid")
        public final String keyId;

        public KeyInfo(String modulus, String exponent, String keyId) {
            this.modulus = modulus;
            this.exponent = exponent;
            this.keyId = keyId;
        }
    }
}
