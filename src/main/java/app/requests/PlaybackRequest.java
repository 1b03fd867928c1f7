package app.requests;

/**
 * One entry of a player's command queue (PlaybackController.commandQueue), handled in order.
 */
public abstract class PlaybackRequest {
}
