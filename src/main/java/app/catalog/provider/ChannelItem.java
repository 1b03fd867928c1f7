/*
 * Holds an immutable set of channel item fields and a generic builder that fills, normalizes and
 * copies them. The builder's setters and copyFrom cast the builder to
 * RecordingMapper.RecordingBuilder, so they can run only on an instance of that subclass; any
 * other subclass gets a ClassCastException. build passes the builder's fields to the constructor
 * in its parameter order, and copyFrom routes duration, time, flag and weight values through the
 * setters so zero or non-positive values become null. Items order by sortKey and compare equal on
 * every field except rowId, durationMillis, internalProviderFlag and weight.
 */
package app.catalog.provider;

import java.util.Arrays;
import java.util.Objects;

import app.epg.db.RecordingMapper;

/**
 * An immutable channel item with a builder.
 */
public final class ChannelItem implements Comparable {

    /**
     * The row ID.
     */
    public final Long rowId;
    public final String title;
    public final Long programId;
    public final Long durationMillis;
    public final Long sequenceNumber;
    public final String description;
    public final String posterArtUri;
    public final String thumbnailUri;
    public final Long sortKey;
    public final Long startTime;
    public final String contentRating;
    public final String country;
    public final String releaseYear;
    public final String[] cast;
    public final String[] directors;
    public final String previewVideoUri;
    public final Long lastPlaybackPosition;
    public final String intentUri;
    public final Long internalProviderFlag;
    public final Long weight;
    public final Long endTime;
    public final Long releaseTime;

    /**
     * Parameter order differs from field declaration order: lastPlaybackPosition comes before
     * startTime, and endTime and releaseTime follow previewVideoUri; many neighbours share a type,
     * so a swapped argument still compiles.
     */
    public ChannelItem(Long rowId, String title, Long programId, Long durationMillis, Long sequenceNumber,
                          String description, String posterArtUri, String thumbnailUri, Long sortKey,
                          Long lastPlaybackPosition, Long startTime, String contentRating, String country,
                          String releaseYear, String[] cast, String[] directors, String previewVideoUri,
                          Long endTime, Long releaseTime, String intentUri, Long internalProviderFlag, Long weight) {
        this.rowId = rowId;
        this.title = title;
        this.programId = programId;
        this.durationMillis = durationMillis;
        this.sequenceNumber = sequenceNumber;
        this.description = description;
        this.posterArtUri = posterArtUri;
        this.thumbnailUri = thumbnailUri;
        this.sortKey = sortKey;
        this.lastPlaybackPosition = lastPlaybackPosition;
        this.startTime = startTime;
        this.contentRating = contentRating;
        this.country = country;
        this.releaseYear = releaseYear;
        // The arrays are stored as given, so the item shares them with the caller or builder that
        // supplied them.
        this.cast = cast;
        this.directors = directors;
        this.previewVideoUri = previewVideoUri;
        this.endTime = endTime;
        this.releaseTime = releaseTime;
        this.intentUri = intentUri;
        this.internalProviderFlag = internalProviderFlag;
        this.weight = weight;
    }

    @SuppressWarnings("unchecked")
    public static abstract class ChannelItemBuilder<T extends ChannelItemBuilder<T>> {
        public Long rowId;
        public String title;
        public Long programId;
        public Long durationMillis;
        public Long sequenceNumber;
        public String description;
        public String posterArtUri;
        public String thumbnailUri;
        public Long sortKey;
        public Long lastPlaybackPosition;
        public Long startTime;
        public Long endTime;
        public String contentRating;
        public String country;
        public String releaseYear;
        public String[] cast;
        public String[] directors;
        public Long releaseTime;
        public String previewVideoUri;
        public String intentUri;
        public Long internalProviderFlag;
        public Long weight;

        /** Stores the duration; zero is stored as null. */
        public final RecordingMapper.RecordingBuilder setDurationMillis(Long durationMillis) {
            // Example: 0L becomes null, while null and 5400000L are stored unchanged.
            this.durationMillis = (durationMillis == null || durationMillis != 0) ? durationMillis : null;
            return (RecordingMapper.RecordingBuilder) this;
        }

        /** Stores the end time; zero is stored as null. */
        public final RecordingMapper.RecordingBuilder setEndTime(Long endTime) {
            this.endTime = (endTime == null || endTime != 0) ? endTime : null;
            return (RecordingMapper.RecordingBuilder) this;
        }

        /** Stores the release time; zero is stored as null. */
        public final RecordingMapper.RecordingBuilder setReleaseTime(Long releaseTime) {
            this.releaseTime = (releaseTime == null || releaseTime != 0) ? releaseTime : null;
            return (RecordingMapper.RecordingBuilder) this;
        }

        /** Stores the flag; values not above zero are stored as null. */
        public final RecordingMapper.RecordingBuilder setInternalProviderFlag(Long internalProviderFlag) {
            // Example: 0L and -3L both become null, while 2L is kept.
            this.internalProviderFlag = (internalProviderFlag == null || internalProviderFlag <= 0)
                    ? null : internalProviderFlag;
            return (RecordingMapper.RecordingBuilder) this;
        }

        /** Stores the weight; values not above zero are stored as null. */
        public final RecordingMapper.RecordingBuilder setWeight(Long weight) {
            this.weight = (weight == null || weight <= 0) ? null : weight;
            return (RecordingMapper.RecordingBuilder) this;
        }

        /**
         * Builds from the current fields without checks, so any field never set is null in the
         * item.
         */
        public final ChannelItem build() {
            return new ChannelItem(rowId, title, programId, durationMillis, sequenceNumber, description,
                    posterArtUri, thumbnailUri, sortKey, lastPlaybackPosition, startTime, contentRating,
                    country, releaseYear, cast, directors, previewVideoUri, endTime, releaseTime, intentUri,
                    internalProviderFlag, weight);
        }

        /**
         * Every field is copied by reference, including the cast and directors arrays. Example:
         * copying an item whose endTime is 0 gives a builder with endTime null, so the built copy
         * no longer equals the source, because equals compares endTime.
         */
        public final RecordingMapper.RecordingBuilder copyFrom(ChannelItem other) {
            this.rowId = other.rowId;
            RecordingMapper.RecordingBuilder builder = (RecordingMapper.RecordingBuilder) this;
            builder.title = other.title;
            builder.programId = other.programId;
            builder.setDurationMillis(other.durationMillis);
            builder.sequenceNumber = other.sequenceNumber;
            builder.description = other.description;
            builder.posterArtUri = other.posterArtUri;
            builder.thumbnailUri = other.thumbnailUri;
            builder.sortKey = other.sortKey;
            builder.lastPlaybackPosition = other.lastPlaybackPosition;
            builder.startTime = other.startTime;
            builder.contentRating = other.contentRating;
            builder.country = other.country;
            builder.releaseYear = other.releaseYear;
            builder.cast = other.cast;
            builder.directors = other.directors;
            builder.previewVideoUri = other.previewVideoUri;
            // Each setter returns the same builder cast to RecordingMapper.RecordingBuilder, which
            // is what allows the chained calls here and in the return.
            builder.setEndTime(other.endTime).setReleaseTime(other.releaseTime);
            builder.intentUri = other.intentUri;
            return builder.setInternalProviderFlag(other.internalProviderFlag).setWeight(other.weight);
        }
    }

    @Override
    public int compareTo(Object obj) {
        final ChannelItem that = (ChannelItem) obj;
        // Both sortKeys are unboxed, so a null sortKey on either side throws NullPointerException;
        // an argument that is not a ChannelItem throws ClassCastException at the cast above.
        if (this.sortKey > that.sortKey) {
            return 1;
        } else if (this.sortKey < that.sortKey) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an object of any other class is never equal, whatever its
        // fields hold.
        if (o == null || ChannelItem.class != o.getClass()) {
            return false;
        }
        ChannelItem that = (ChannelItem) o;
        // Arrays are compared by content, so two items built from separate but equal cast arrays
        // are equal.
        return Objects.equals(title, that.title)
                && Objects.equals(programId, that.programId)
                && Objects.equals(sequenceNumber, that.sequenceNumber)
                && Objects.equals(description, that.description)
                && Objects.equals(posterArtUri, that.posterArtUri)
                && Objects.equals(thumbnailUri, that.thumbnailUri)
                && Objects.equals(sortKey, that.sortKey)
                && Objects.equals(lastPlaybackPosition, that.lastPlaybackPosition)
                && Objects.equals(startTime, that.startTime)
                && Objects.equals(contentRating, that.contentRating)
                && Objects.equals(country, that.country)
                && Objects.equals(releaseYear, that.releaseYear)
                && Arrays.equals(cast, that.cast)
                && Arrays.equals(directors, that.directors)
                && Objects.equals(previewVideoUri, that.previewVideoUri)
                && Objects.equals(endTime, that.endTime)
                && Objects.equals(releaseTime, that.releaseTime)
                && Objects.equals(intentUri, that.intentUri);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal items always have equal hashes.
        int result = Objects.hash(title, programId, sequenceNumber, description, posterArtUri,
                thumbnailUri, sortKey, lastPlaybackPosition, startTime, contentRating, country,
                releaseYear, previewVideoUri, endTime, releaseTime, intentUri);
        // Arrays.hashCode gives 0 for null and 1 for an empty array, in step with Arrays.equals,
        // which also tells those two apart.
        result = 31 * result + Arrays.hashCode(cast);
        result = 31 * result + Arrays.hashCode(directors);
        return result;
    }
}
