/*
 * Query result whose items are episode items; it adds nothing of its own.
 */
package app.api.model;

public class EpisodeResult extends QueryResult<EpisodeItem> {
}
