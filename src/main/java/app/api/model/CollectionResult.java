/*
 * Query result whose items are collection items; it adds nothing of its own.
 */
package app.api.model;

public class CollectionResult extends QueryResult<CollectionItem> {
}
