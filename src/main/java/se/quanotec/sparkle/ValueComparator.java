/*
 * Orders String keys by the String values they map to: null keys first, then mapped keys in
 * lexical order of their values, then keys with no value. Example: with a to Red and b to Blue,
 * keys a, b and unmapped c sort b, a, c.
 */
package se.quanotec.sparkle;

import java.util.Comparator;
import java.util.HashMap;

public final class ValueComparator implements Comparator {
    public final HashMap values;

    public ValueComparator(HashMap values) {
        this.values = values;
    }

    @Override
    public final int compare(Object x, Object y) {
        final String s1 = (String) x;
        final String s2 = (String) y;
        if (s1 == null) {
            return s2 == null ? 0 : -1;
        } else if (s2 == null) {
            return 1;
        } else if (values.get(s1) == null) {
            return values.get(s2) == null ? 0 : 1;
        } else if (values.get(s2) == null) {
            return -1;
        } else {
            return ((String) values.get(s1)).compareTo((String) values.get(s2));
        }
    }
}
