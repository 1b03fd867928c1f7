/*
 * Hash map from Integer to String that adds no members of its own.
 */
package se.quanotec.sparkle;

import java.util.HashMap;

public final class IntStringHashMap extends HashMap<Integer, String> {
}
