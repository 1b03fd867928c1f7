package app.requests;

/**
 * Marks the start of a group of queued commands.
 */
public final class SeparatorRequest extends PlaybackRequest {
}
