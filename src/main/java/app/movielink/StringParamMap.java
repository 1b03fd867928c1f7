/*
 * Names a string-to-string map that keeps its keys in insertion order.
 */
package app.movielink;

import java.util.LinkedHashMap;

public final class StringParamMap extends LinkedHashMap<String, String> {
}
