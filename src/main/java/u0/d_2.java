/*
 * Holds one static, insertion-ordered, raw-typed set reachable from anywhere in the process.
 */
package u0;

import java.util.LinkedHashSet;

public final class d_2 {
    public static final LinkedHashSet a = new LinkedHashSet<>();
}
