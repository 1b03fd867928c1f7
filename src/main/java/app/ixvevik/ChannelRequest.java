/*
 * An HTSP message type whose constructor only passes the method name on.
 */
package app.ixvevik;

public final class ChannelRequest extends HtspMessage {
    public ChannelRequest(String str) {
        super(str);
    }
}
