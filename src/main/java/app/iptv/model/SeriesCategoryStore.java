/*
 * In-memory map from category id to SeriesCategory, backed by an unordered HashMap. Entries are
 * added and removed through the live map that getSeriesCategories returns, and removeEmpty prunes
 * categories whose fields are all null.
 */
package app.iptv.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SeriesCategoryStore {
    private final Map<String, SeriesCategory> m_SeriesCategories;

    public SeriesCategoryStore() {
        this.m_SeriesCategories = new HashMap<>();
    }

    /**
     * Removes through the iterator so the map is not changed behind the loop, which would throw
     * ConcurrentModificationException; a null value throws NullPointerException.
     */
    public final void removeEmpty() {
        Iterator<Map.Entry<String, SeriesCategory>> entryIterator = m_SeriesCategories.entrySet().iterator();
        while (entryIterator.hasNext()) {
            if (entryIterator.next().getValue().isEmpty()) {
                entryIterator.remove();
            }
        }
    }

    @NonNull
    public final Map<String, SeriesCategory> getSeriesCategories() {
        return m_SeriesCategories;
    }

    @Nullable
    public final SeriesCategory getSeriesCategory(String seriesCategoryId) {
        return m_SeriesCategories.get(seriesCategoryId);
    }

    public final boolean hasSeriesCategories() {
        return !m_SeriesCategories.isEmpty();
    }
}
