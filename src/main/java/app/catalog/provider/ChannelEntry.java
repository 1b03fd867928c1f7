package app.catalog.provider;

import java.util.Objects;

/**
 * A row of the category table of base.db (see app.db.DatabaseHelper).
 */
public class ChannelEntry {
    public final long id;
    public final Long sourceId;
    public final Boolean browsable;
    public final String categoryId;
    public final String name;
    public final Integer sortIndex;
    public final Integer sortOrder;
    public final String contentRating;

    public ChannelEntry(Builder<?> b) {
        id = b.id;
        sourceId = b.sourceId;
        browsable = b.browsable;
        categoryId = b.categoryId;
        name = b.name;
        sortIndex = b.sortIndex;
        sortOrder = b.sortOrder;
        contentRating = b.contentRating;
    }

    public final boolean isBrowsable() {
        return !Boolean.FALSE.equals(browsable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChannelEntry)) return false;
        ChannelEntry c = (ChannelEntry) o;
        return id == c.id && Objects.equals(sourceId, c.sourceId) && Objects.equals(browsable, c.browsable)
                && Objects.equals(categoryId, c.categoryId) && Objects.equals(name, c.name)
                && Objects.equals(sortIndex, c.sortIndex) && Objects.equals(sortOrder, c.sortOrder)
                && Objects.equals(contentRating, c.contentRating);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id) * 31 + Objects.hashCode(categoryId);
    }

    /**
     * Mutable form of a category row; build() makes the ChannelEntry.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {
        public long id = -1L;
        public Long sourceId;
        public Boolean browsable;
        public String categoryId;
        public String name;
        public Integer sortIndex;
        public Integer sortOrder;
        public String contentRating;

        public T from(ChannelEntry e) {
            id = e.id;
            sourceId = e.sourceId;
            browsable = e.browsable;
            categoryId = e.categoryId;
            name = e.name;
            sortIndex = e.sortIndex;
            sortOrder = e.sortOrder;
            contentRating = e.contentRating;
            return (T) this;
        }

        public ChannelEntry build() {
            return new ChannelEntry(this);
        }
    }
}
