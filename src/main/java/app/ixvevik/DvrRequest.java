/*
 * An HTSP message that the constructor fills with just its method name.
 */
package app.ixvevik;

public final class DvrRequest extends HtspMessage {
    public DvrRequest(String str) {
        super(str);
    }
}
