/*
 * Integer-to-String map that keeps the order in which keys were inserted.
 */
package se.quanotec.sparkle;

import java.util.LinkedHashMap;

public final class IntStringLinkedMap extends LinkedHashMap<Integer, String> {
}
