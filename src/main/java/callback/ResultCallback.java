package callback;

/**
 * Receives a status (0 on success) together with a result.
 */
public interface ResultCallback<T> {
    void onResult(int status, T result);
}
