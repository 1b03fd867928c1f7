package app.ixvevik;

/**
 * Subclass of HtspMessage that loadEpgEntries sends as subscribe.
 */
public final class SubscribeMessage extends HtspMessage {
    public SubscribeMessage(String method) {
        super(method);
    }
}
