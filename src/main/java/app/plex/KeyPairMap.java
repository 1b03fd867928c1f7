/*
 * String-to-String map type that holds a generated RSA key pair's encoded fields.
 */
package app.plex;

import java.util.HashMap;

public final class KeyPairMap extends HashMap<String, String> {
}
