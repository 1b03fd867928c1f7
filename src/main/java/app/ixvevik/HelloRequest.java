/*
 * An HTSP message holding just the method name passed in.
 */
package app.ixvevik;

public final class HelloRequest extends HtspMessage {
    public HelloRequest(String str) {
        super(str);
    }
}
