/*
 * Mutable holder of a position, an item array and a DelegatingLogger.
 */
package app.state;

import logging.DelegatingLogger;

public final class StateHolder implements StateSource {
    public int position;
    public Object[] items;
    public DelegatingLogger settings;
}
