/*
 * Map from episode id to SeriesEpisode, held in an unordered HashMap. getSeriesEpisodes returns
 * the live map, so callers add and remove entries through it, and removeEmpty drops episodes whose
 * fields are all null.
 */
package app.iptv.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SeriesEpisodeStore {
    private final Map<String, SeriesEpisode> m_SeriesEpisodes;

    public SeriesEpisodeStore() {
        this.m_SeriesEpisodes = new HashMap<>();
    }

    /**
     * Removes through the iterator to avoid ConcurrentModificationException; a null value in the
     * map throws NullPointerException here.
     */
    public final void removeEmpty() {
        Iterator<Map.Entry<String, SeriesEpisode>> entryIterator = m_SeriesEpisodes.entrySet().iterator();
        while (entryIterator.hasNext()) {
            if (entryIterator.next().getValue().isEmpty()) {
                entryIterator.remove();
            }
        }
    }

    @Nullable
    public final SeriesEpisode getSeriesEpisode(String seriesEpisodeId) {
        return m_SeriesEpisodes.get(seriesEpisodeId);
    }

    @NonNull
    public final Map<String, SeriesEpisode> getSeriesEpisodes() {
        return m_SeriesEpisodes;
    }

    public final boolean hasSeriesEpisodes() {
        return !m_SeriesEpisodes.isEmpty();
    }
}
