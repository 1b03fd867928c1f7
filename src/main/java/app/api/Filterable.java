/*
 * Contract for a named filter that tests whether a given value matches it.
 */
package app.api;

public interface Filterable<T> {
    public boolean matches(Object value);
    public String getName();
}
