package media.playlist;

import java.util.List;

import stream.StreamSelectionKey;

/**
 * A media component that can be filtered by stream keys.
 *
 * @param <T> The type of media component.
 */
public interface FilterableManifest<T> {

    /**
     * Filters this component by the given stream keys.
     *
     * @param streamKeys The stream keys to filter by.
     * @return The filtered component.
     */
    T filter(List<StreamSelectionKey> streamKeys);
}
