/*
 * Holds an immutable set of content item fields, a generic builder, and the ContentConsumer
 * callback through which items are handed over one at a time. The builder's setters and copyFrom
 * return the builder cast to ProgramMapper.ProgramBuilder, and copyFrom normalizes while copying:
 * zero start and end times become null, and any browsable value other than true becomes null.
 * build hands the fields to the constructor unchecked. Items order by sortKey, and equals and
 * hashCode cover every field except rowId.
 */
package app.catalog.provider;

import java.util.Arrays;
import java.util.Objects;

import app.epg.db.ProgramMapper;

/**
 * An immutable content item with a builder.
 */
public final class ContentItem implements Comparable {

    /**
     * The row ID.
     */
    public final Long rowId;
    public final Long channelId;
    public final String movieId;
    public final String contentId;
    public final Long categoryId;
    public final String title;
    public final String description;
    public final Long startTime;
    public final Long endTime;
    public final String posterArtUri;
    public final String[] genres;
    public final String[] cast;
    public final Long sortKey;
    public final Long durationMillis;
    public final String previewVideoUri;
    public final Boolean browsable;
    public final String trailerUri;
    public final String intentUri;
    public final Boolean watchNext;
    public final String internalProviderId;
    public final Long lastPlaybackPosition;

    /**
     * Parameters follow field order except lastPlaybackPosition, which comes right after
     * durationMillis and before previewVideoUri; adjacent parameters of the same type make a
     * swapped argument compile silently.
     */
    public ContentItem(Long rowId, Long channelId, String movieId, String contentId,
                          Long categoryId, String title, String description, Long startTime,
                          Long endTime, String posterArtUri, String[] genres, String[] cast, Long sortKey,
                          Long durationMillis, Long lastPlaybackPosition, String previewVideoUri,
                          Boolean browsable, String trailerUri, String intentUri, Boolean watchNext,
                          String internalProviderId) {
        this.rowId = rowId;
        this.channelId = channelId;
        this.movieId = movieId;
        this.contentId = contentId;
        this.categoryId = categoryId;
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.posterArtUri = posterArtUri;
        // genres and cast are kept by reference, so the item shares these arrays with whoever
        // passed them in.
        this.genres = genres;
        this.cast = cast;
        this.sortKey = sortKey;
        this.durationMillis = durationMillis;
        this.lastPlaybackPosition = lastPlaybackPosition;
        this.previewVideoUri = previewVideoUri;
        this.browsable = browsable;
        this.trailerUri = trailerUri;
        this.intentUri = intentUri;
        this.watchNext = watchNext;
        this.internalProviderId = internalProviderId;
    }

    /**
     * The setters cast this to ProgramMapper.ProgramBuilder, so they work only on a builder of that type;
     * any other subclass gets a ClassCastException.
     */
    public static abstract class ContentItemBuilder<T extends ContentItemBuilder<T>> {
        public Long rowId;
        public Long channelId;
        public String movieId;
        public String contentId;
        public Long categoryId;
        public String title;
        public String description;
        public Long startTime;
        public Long endTime;
        public String posterArtUri;
        public String[] genres;
        public String[] cast;
        public Long sortKey;
        public Long durationMillis;
        public String previewVideoUri;
        public Boolean browsable;
        public String trailerUri;
        public String intentUri;
        public Boolean watchNext;
        public String internalProviderId;
        public Long lastPlaybackPosition;

        /** Stores the start time; zero is stored as null. */
        public final ProgramMapper.ProgramBuilder setStartTime(Long startTime) {
            // Example: 0L becomes null, while null and 90000L are stored unchanged.
            this.startTime = (startTime == null || startTime != 0) ? startTime : null;
            return (ProgramMapper.ProgramBuilder) this;
        }

        /** Stores the end time; zero is stored as null. */
        public final ProgramMapper.ProgramBuilder setEndTime(Long endTime) {
            this.endTime = (endTime == null || endTime != 0) ? endTime : null;
            return (ProgramMapper.ProgramBuilder) this;
        }

        public final ContentItem build() {
            // Argument order must match the constructor's, with lastPlaybackPosition passed before
            // previewVideoUri.
            return new ContentItem(rowId, channelId, movieId, contentId, categoryId, title, description,
                    startTime, endTime, posterArtUri, genres, cast, sortKey, durationMillis,
                    lastPlaybackPosition, previewVideoUri, browsable, trailerUri, intentUri, watchNext,
                    internalProviderId);
        }

        /** Used to copy from another ContentItem. */
        public final ProgramMapper.ProgramBuilder copyFrom(ContentItem other) {
            // rowId is assigned before the cast, so on a builder of another subclass it is
            // overwritten before the ClassCastException is thrown.
            rowId = other.rowId;
            ProgramMapper.ProgramBuilder builder = (ProgramMapper.ProgramBuilder) this;
            builder.channelId = other.channelId;
            builder.categoryId = other.categoryId;
            builder.movieId = other.movieId;
            builder.contentId = other.contentId;
            builder.title = other.title;
            builder.description = other.description;
            builder.posterArtUri = other.posterArtUri;
            builder.genres = other.genres;
            builder.cast = other.cast;
            builder.sortKey = other.sortKey;
            builder.durationMillis = other.durationMillis;
            builder.previewVideoUri = other.previewVideoUri;
            // Going through the setters means a source startTime or endTime of 0 is copied as
            // null; the chaining works because setStartTime returns the same builder.
            builder.setStartTime(other.startTime).setEndTime(other.endTime);
            // Example: browsable TRUE stays TRUE, while FALSE and null both become null, so a copy
            // of an item with browsable FALSE does not equal it.
            builder.browsable = Boolean.TRUE.equals(other.browsable) ? Boolean.TRUE : null;
            builder.trailerUri = other.trailerUri;
            builder.intentUri = other.intentUri;
            builder.watchNext = other.watchNext;
            builder.internalProviderId = other.internalProviderId;
            builder.lastPlaybackPosition = other.lastPlaybackPosition;
            return builder;
        }
    }

    @Override
    public int compareTo(Object obj) {
        final ContentItem that = (ContentItem) obj;
        // Both sortKeys are unboxed, so sorting a list of items needs every item to have a
        // non-null sortKey, or NullPointerException is thrown.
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
        if (o == null || ContentItem.class != o.getClass()) {
            return false;
        }
        ContentItem that = (ContentItem) o;
        // Arrays compare by content; browsable and watchNext compare as Boolean objects, so null
        // and FALSE are different values here.
        return Objects.equals(channelId, that.channelId)
                && Objects.equals(movieId, that.movieId)
                && Objects.equals(contentId, that.contentId)
                && Objects.equals(categoryId, that.categoryId)
                && Objects.equals(title, that.title)
                && Objects.equals(description, that.description)
                && Objects.equals(startTime, that.startTime)
                && Objects.equals(endTime, that.endTime)
                && Objects.equals(posterArtUri, that.posterArtUri)
                && Arrays.equals(genres, that.genres)
                && Arrays.equals(cast, that.cast)
                && Objects.equals(sortKey, that.sortKey)
                && Objects.equals(durationMillis, that.durationMillis)
                && Objects.equals(lastPlaybackPosition, that.lastPlaybackPosition)
                && Objects.equals(previewVideoUri, that.previewVideoUri)
                && Objects.equals(browsable, that.browsable)
                && Objects.equals(trailerUri, that.trailerUri)
                && Objects.equals(intentUri, that.intentUri)
                && Objects.equals(watchNext, that.watchNext)
                && Objects.equals(internalProviderId, that.internalProviderId);
    }

    @Override
    public int hashCode() {
        // rowId is not hashed, matching equals.
        int result = Objects.hash(channelId, movieId, contentId, categoryId, title, description,
                startTime, endTime, posterArtUri, sortKey, durationMillis, lastPlaybackPosition,
                previewVideoUri, browsable, trailerUri, intentUri, watchNext, internalProviderId);
        // Arrays.hashCode gives 0 for null and 1 for an empty array, in step with Arrays.equals,
        // which also tells those two apart.
        result = 31 * result + Arrays.hashCode(genres);
        result = 31 * result + Arrays.hashCode(cast);
        return result;
    }

    /**
     * Receives items one at a time; CategoryFilter is one implementation, which filters them into
     * a list.
     */
    public interface ContentConsumer {
        void accept(ContentItem item);
    }
}
