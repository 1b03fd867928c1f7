package billing;

import java.util.HashMap;

/**
 * A String-to-String HashMap with nothing added.
 */
public final class TokenRequestMap extends HashMap<String, String> {
}
