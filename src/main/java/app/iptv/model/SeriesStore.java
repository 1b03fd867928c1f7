/*
 * Map from series id to Series, held in an unordered HashMap. getSeries returns the live map, so
 * callers fill and edit it directly, and removeEmpty drops every Series whose constructor-set
 * fields are all null.
 */
package app.iptv.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SeriesStore {
    private final Map<String, Series> m_Series;

    public SeriesStore() {
        this.m_Series = new HashMap<>();
    }

    /**
     * Removal goes through the iterator so the walk does not throw
     * ConcurrentModificationException; a null value throws NullPointerException.
     */
    public final void removeEmpty() {
        Iterator<Map.Entry<String, Series>> entryIterator = m_Series.entrySet().iterator();
        while (entryIterator.hasNext()) {
            if (entryIterator.next().getValue().isEmpty()) {
                entryIterator.remove();
            }
        }
    }

    @NonNull
    public final Map<String, Series> getSeries() {
        return m_Series;
    }

    @Nullable
    public final Series getSeriesById(String seriesId) {
        return m_Series.get(seriesId);
    }

    public final boolean hasSeries() {
        return !m_Series.isEmpty();
    }
}
