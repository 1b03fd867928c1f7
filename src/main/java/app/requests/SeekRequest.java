package app.requests;

/**
 * Moves playback to position (milliseconds); type tells how the position is meant (1 from the live
 * position ticker, 2 from a queued seek).
 */
public final class SeekRequest extends PlaybackRequest {
    public final int type;
    public final long position;

    public SeekRequest(int type, long position) {
        this.type = type;
        this.position = position;
    }
}
