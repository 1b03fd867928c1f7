package app.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps the most recently used entries and drops the eldest beyond its capacity.
 */
public class GenreCache<K, V> extends LinkedHashMap<K, V> {
    public static final int MAX_ENTRIES = 1000;

    public GenreCache() {
        super(16, 0.75f, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > MAX_ENTRIES;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
