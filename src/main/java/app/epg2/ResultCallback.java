/*
 * Generic single-method callback through which asynchronous operations hand back one result.
 */
package app.epg2;

public interface ResultCallback<T> {
    void onResult(T result);
}
