/*
 * Insertion-ordered map from integer key codes to the labels shown for them.
 */
package se.quanotec.sparkle;

import java.util.LinkedHashMap;

public final class KeyLabelMap extends LinkedHashMap<Integer, String> {}
