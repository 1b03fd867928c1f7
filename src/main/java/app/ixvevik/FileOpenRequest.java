/*
 * HtspMessage subtype that the HtspFileInputStream constructor sends as fileOpen with the path.
 */
package app.ixvevik;

public final class FileOpenRequest extends HtspMessage {
    public FileOpenRequest(String method) {
        super(method);
    }
}
