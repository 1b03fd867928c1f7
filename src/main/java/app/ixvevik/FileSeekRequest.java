/*
 * HtspMessage subtype that HtspFileInputStream.seek sends as fileSeek with an offset and a whence.
 */
package app.ixvevik;

public final class FileSeekRequest extends HtspMessage {
    public FileSeekRequest(String method) {
        super(method);
    }
}
