/*
 * Reads a uuid field that may hold either a single string or a list of them.
 */
package api.tvheadend;

import java.util.ArrayList;

public class UuidValue {
    private Object uuid;

    public final String getUuid() {
        if (uuid instanceof String)
            return (String) uuid;

        // Only the first element is used; an empty list throws IndexOutOfBoundsException and a
        // non-string element throws ClassCastException.
        if (uuid instanceof ArrayList<?>)
            return (String) ((ArrayList<?>) uuid).get(0);

        // Any other type, including null, yields null.
        return null;
    }
}
