/*
 * An HTSP message built from nothing but its method name.
 */
package app.ixvevik;

public final class AutorecRequest extends HtspMessage {
    public AutorecRequest(String str) {
        super(str);
    }
}
