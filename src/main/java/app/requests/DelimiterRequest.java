package app.requests;

/**
 * Marks the end of a group of queued commands.
 */
public final class DelimiterRequest extends PlaybackRequest {
}
