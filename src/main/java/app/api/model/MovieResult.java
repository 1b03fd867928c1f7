/*
 * Query result whose items are movie items; it adds nothing of its own.
 */
package app.api.model;

public class MovieResult extends QueryResult<MovieItem> {
}
