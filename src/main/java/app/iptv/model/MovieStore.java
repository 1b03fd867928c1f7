/*
 * Map from movie id to Movie, held in a HashMap. getMovies hands out the live map, so callers fill
 * and edit it directly, and removeEmpty drops every entry whose Movie reports isEmpty().
 */
package app.iptv.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MovieStore {
    private final Map<String, Movie> m_Movies;

    public MovieStore() {
        this.m_Movies = new HashMap<>();
    }

    /**
     * Removal goes through the iterator so the walk does not throw
     * ConcurrentModificationException.
     */
    public final void removeEmpty() {
        Iterator<Map.Entry<String, Movie>> entryIterator = m_Movies.entrySet().iterator();
        while (entryIterator.hasNext()) {
            if (entryIterator.next().getValue().isEmpty()) {
                entryIterator.remove();
            }
        }
    }

    @Nullable
    public final Movie getMovie(String movieId) {
        return m_Movies.get(movieId);
    }

    @NonNull
    public final Map<String, Movie> getMovies() {
        return m_Movies;
    }

    public final boolean hasMovies() {
        return !m_Movies.isEmpty();
    }
}
