/*
 * Holds a shared map, initially empty, from Integer keys to Channel instances.
 */
package app.playlist;

import android.util.ArrayMap;

import app.epg2.WolHttpClient;

public final class Channel extends WolHttpClient {
    public static final ArrayMap<Integer, Channel> instances = new ArrayMap<>();
}
