package app.requests;

/**
 * Sets the player state when it is reached in the queue.
 */
public final class StateRequest extends PlaybackRequest {
    public final int state;

    public StateRequest(int state) {
        this.state = state;
    }
}
