/*
 * A map from Long keys to String values that keeps entries in insertion order.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import java.util.LinkedHashMap;

public class LongStringMap extends LinkedHashMap<Long, String> { }
