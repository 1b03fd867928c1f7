package app.catalog.provider;

import java.util.Objects;

/**
 * A row of the channel_to_category table of base.db: a channel in a category.
 */
public class Recording {
    public final Long categoryId;
    public final Long channelId;

    public Recording(Long categoryId, Long channelId) {
        this.categoryId = categoryId;
        this.channelId = channelId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Recording && Objects.equals(categoryId, ((Recording) o).categoryId)
                && Objects.equals(channelId, ((Recording) o).channelId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(categoryId, channelId);
    }

    @SuppressWarnings("unchecked")
    public static class RecordingBuilder<T extends RecordingBuilder<T>> {
        public Long categoryId;
        public Long channelId;

        public T categoryId(Long categoryId) {
            this.categoryId = categoryId;
            return (T) this;
        }

        public T channelId(Long channelId) {
            this.channelId = channelId;
            return (T) this;
        }

        public Recording build() {
            return new Recording(categoryId, channelId);
        }
    }
}
