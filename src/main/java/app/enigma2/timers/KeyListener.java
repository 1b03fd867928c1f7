package app.enigma2.timers;

import android.util.ArrayMap;

import app.epg2.WolHttpClient;

/**
 * The HTTP client of an Enigma2 source, one per source id. ArrayMap does no locking of its own, so
 * threads sharing INSTANCES must synchronize access themselves.
 */
public final class KeyListener extends WolHttpClient {

    public static final ArrayMap<Integer, KeyListener> INSTANCES = new ArrayMap<>();

}
