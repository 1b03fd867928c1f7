package app.ixvevik;

/**
 * Subclass of HtspMessage that findRecordingKey sends as subscriptionSeek.
 */
public final class SubscriptionSeekMessage extends HtspMessage {
    public SubscriptionSeekMessage(String method) {
        super(method);
    }
}
