package se.quanotec.sparkle.epg;

import java.util.LinkedHashMap;

/**
 * LinkedHashMap from integer keys to strings.
 */
public final class LinkedIntStringMap extends LinkedHashMap<Integer, String> {}
