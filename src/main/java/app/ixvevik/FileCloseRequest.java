/*
 * HtspMessage subtype that HtspFileInputStream.close sends as fileClose with the file id.
 */
package app.ixvevik;

public final class FileCloseRequest extends HtspMessage {
    public FileCloseRequest(String method) {
        super(method);
    }
}
