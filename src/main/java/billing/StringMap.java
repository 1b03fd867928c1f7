/*
 * A String-to-String HashMap with nothing added.
 */
package billing;

import java.util.HashMap;

public final class StringMap extends HashMap<String, String> {
}
