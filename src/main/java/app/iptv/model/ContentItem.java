/*
 * Immutable record of one catalogue entry, with public final fields set once by the constructor.
 * Its natural order is by addedTime, earliest first, so sorting a list of items runs from the
 * oldest addition to the newest.
 */
package app.iptv.model;

import androidx.annotation.NonNull;

public final class ContentItem implements Comparable {
    public final String id;
    public final String title;
    public final String plot;
    public final String poster;
    public final String backdrop;
    public final String rating;
    public final Long addedTime;
    public final Long lastPlayed;
    public final String releaseYear;
    public final Long duration;
    public final Long size;
    public final String trailer;
    public final String source;
    public final String[] tags;

    // externalUrl is accepted but not stored.
    public ContentItem(
            Long addedTime,
            Long lastPlayed,
            Long duration,
            Long size,
            String id,
            String title,
            String plot,
            String poster,
            String backdrop,
            String rating,
            String releaseYear,
            String trailer,
            String externalUrl,
            String collectionId,
            String[] tags
    ) {
        this.id = id;
        this.title = title;
        this.plot = plot;
        this.poster = poster;
        this.backdrop = backdrop;
        this.rating = rating;
        this.addedTime = addedTime;
        this.lastPlayed = lastPlayed;
        this.releaseYear = releaseYear;
        this.duration = duration;
        this.size = size;
        this.trailer = trailer;
        this.tags = tags;
        // The collectionId argument is what ends up in the source field.
        this.source = collectionId;
    }

    /**
     * Raw Comparable, so the argument is cast and anything but a ContentItem throws
     * ClassCastException; a null addedTime on either side throws NullPointerException when unboxed
     * to long.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        @NonNull ContentItem contentItem = (ContentItem)o;

        final long b = contentItem.addedTime;
        final long a = addedTime;

        // Three-way compare instead of subtraction, so wide gaps cannot overflow int; a=5, b=3
        // gives 1, a=3, b=5 gives -1, equal times give 0.
        int compare = a > b
                ? 1
                : a < b
                ? -1
                : 0;

        return compare;
    }
}
