/*
 * Holds a static ArrayMap from Integer keys to ServiceRegistry instances, shared across the
 * process.
 */
package app.dvr2;

import android.util.ArrayMap;

import app.epg2.WolHttpClient;

public final class ServiceRegistry extends WolHttpClient {

    public static final ArrayMap<Integer, ServiceRegistry> instances = new ArrayMap<>();

}
