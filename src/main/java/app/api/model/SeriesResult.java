/*
 * Query result whose items are series items; it adds nothing of its own.
 */
package app.api.model;

public class SeriesResult extends QueryResult<SeriesItem> {
}
