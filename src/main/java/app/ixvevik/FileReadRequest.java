/*
 * HtspMessage subtype that HtspFileInputStream.read sends as fileRead with an id and a size.
 */
package app.ixvevik;

public final class FileReadRequest extends HtspMessage {
    public FileReadRequest(String method) {
        super(method);
    }
}
