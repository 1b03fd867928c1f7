/*
 * Holds one playback state row, made of a movie ID, a position, a duration and an update time,
 * with equality over all its fields.
 */
package app.catalog.provider;

import java.util.Objects;

/**
 * A playback state record.
 */
public final class PlaybackState2 {

    /**
     * The row ID.
     */
    public final Long rowId;
    public final Long movieId;
    public final Integer position;
    public final Integer duration;
    public final Long updatedTime;

    public PlaybackState2(Long rowId, Long movieId, Integer position, Integer duration, Long updatedTime) {
        this.rowId = rowId;
        this.movieId = movieId;
        this.position = position;
        this.duration = duration;
        this.updatedTime = updatedTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || PlaybackState2.class != o.getClass()) {
            return false;
        }
        PlaybackState2 that = (PlaybackState2) o;
        // rowId is part of equality here, so the same state stored under two row IDs compares
        // unequal.
        return Objects.equals(rowId, that.rowId)
                && Objects.equals(movieId, that.movieId)
                && Objects.equals(this.position, that.position)
                && Objects.equals(duration, that.duration)
                && Objects.equals(updatedTime, that.updatedTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal states always hash alike.
        return Objects.hash(rowId, movieId, position, duration, updatedTime);
    }

}
