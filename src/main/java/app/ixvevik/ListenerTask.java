package app.ixvevik;

/**
 * Delivers one client event to a listener on the handler's thread: CONNECTED, DISCONNECTED, or
 * MESSAGE with the message received.
 */
public final class ListenerTask implements Runnable {
    public static final int CONNECTED = 0;
    public static final int DISCONNECTED = 1;
    public static final int MESSAGE = 2;

    public final int kind;
    public final HtspClient.Listener listener;
    public final HtspMessage message;

    public ListenerTask(int kind, HtspClient.Listener listener, HtspMessage message) {
        this.kind = kind;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        if (kind == CONNECTED) {
            listener.onConnected();
        } else if (kind == DISCONNECTED) {
            listener.onDisconnected();
        } else {
            listener.onMessage(message);
        }
    }
}
