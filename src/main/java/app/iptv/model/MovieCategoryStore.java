/*
 * In-memory map from category id to MovieCategory, backed by an unordered HashMap. Entries are
 * added and removed through the live map that getMovieCategories returns, and removeEmpty prunes
 * categories whose fields are all null.
 */
package app.iptv.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MovieCategoryStore {
    private final Map<String, MovieCategory> m_MovieCategories;

    public MovieCategoryStore() {
        this.m_MovieCategories = new HashMap<>();
    }

    /**
     * Removes through the iterator so the map is not changed behind the loop, which would throw
     * ConcurrentModificationException; a null value throws NullPointerException.
     */
    public final void removeEmpty() {
        Iterator<Map.Entry<String, MovieCategory>> entryIterator = m_MovieCategories.entrySet().iterator();
        while (entryIterator.hasNext()) {
            if (entryIterator.next().getValue().isEmpty()) {
                entryIterator.remove();
            }
        }
    }

    @NonNull
    public final Map<String, MovieCategory> getMovieCategories() {
        return m_MovieCategories;
    }

    @Nullable
    public final MovieCategory getMovieCategory(String movieCategoryId) {
        return m_MovieCategories.get(movieCategoryId);
    }

    public final boolean hasMovieCategories() {
        return !m_MovieCategories.isEmpty();
    }
}
