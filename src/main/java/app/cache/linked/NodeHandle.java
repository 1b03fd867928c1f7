package app.cache.linked;

/**
 * A handle for a node holding a value of generic type {@code T}, which has methods for managing the handle,
 * and the value that could be retrieved.
 */
public interface NodeHandle<T> {

    /**
     * @return The next node, or {@code null} if no more nodes available.
     */
    LinkedEntrySet.Node getNext();

    /**
     * @return The value associated with this handle, or {@code null} if no more value available.
     */
    T getValue();

    /**
     * Unlinks this handle from its neighbours.
     */
    void remove();

}
