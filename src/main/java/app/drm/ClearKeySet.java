package app.drm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A ClearKey licence response (W3C EME "keys" JSON): one oct key per key id, both base64url.
 * Serialized with Gson.
 */
public final class ClearKeySet {
    public static final class Key {
        public final String kty = "oct";
        public final String kid;
        public final String k;

        public Key(String kid, String k) {
            this.kid = kid;
            this.k = k;
        }
    }

    public final List<Key> keys = new ArrayList<>();
    public final String type = "temporary";

    public ClearKeySet(Map<String, String> keysById) {
        for (Map.Entry<String, String> entry : keysById.entrySet()) {
            keys.add(new Key(entry.getKey(), entry.getValue()));
        }
    }
}
