package app.registry;

import android.util.ArrayMap;

import app.epg2.WolHttpClient;

/**
 * Registry instances keyed by integer id.
 */
public final class ItemRegistry extends WolHttpClient {
    /**
     * Static and shared; ArrayMap is unsynchronized, so callers must serialize access.
     */
    public static final ArrayMap<Integer, ItemRegistry> byId = new ArrayMap<>();
}
