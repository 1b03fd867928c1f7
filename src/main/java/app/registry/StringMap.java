/*
 * A LinkedHashMap of strings that keeps its keys in insertion order.
 */
package app.registry;

import java.util.LinkedHashMap;

public final class StringMap extends LinkedHashMap<String, String>
{
}
