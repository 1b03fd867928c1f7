/*
 * Static ArrayMap from Integer keys to ItemCache instances, shared process-wide.
 */
package app.welvaza;

import android.util.ArrayMap;

import app.epg2.WolHttpClient;

final public class ItemCache extends WolHttpClient {

    public final static ArrayMap<Integer, ItemCache> items = new ArrayMap<>();

}
