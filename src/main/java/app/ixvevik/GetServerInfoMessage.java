/*
 * Subclass of HtspMessage that loadSchedules sends as a hello request.
 */
package app.ixvevik;

public final class GetServerInfoMessage extends HtspMessage {
    public GetServerInfoMessage(String method) {
        super(method);
    }
}
