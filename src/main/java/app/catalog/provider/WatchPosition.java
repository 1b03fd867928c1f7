/*
 * Immutable record of a stored playback position with its source, season and episode numbers,
 * compared by value.
 */
package app.catalog.provider;

import java.util.Objects;

public final class WatchPosition {
    public final Long id;
    public final Long sourceId;
    public final Integer seasonNumber;
    public final Integer episodeNumber;
    public final Long position;

    public WatchPosition(Long id, Long sourceId, Integer seasonNumber, Integer episodeNumber, Long position) {
        this.id = id;
        this.sourceId = sourceId;
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
        this.position = position;
    }

    /**
     * Unlike the other records here, equality includes id: all five fields must match, and
     * hashCode hashes the same five so equal positions hash alike.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        WatchPosition that = (WatchPosition) obj;

        return Objects.equals(id, that.id) &&
                Objects.equals(sourceId, that.sourceId) &&
                Objects.equals(seasonNumber, that.seasonNumber) &&
                Objects.equals(episodeNumber, that.episodeNumber) &&
                Objects.equals(position, that.position);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(id, sourceId, seasonNumber, episodeNumber, position);
    }
}
