/*
 * An HTSP message made of just the supplied method name.
 */
package app.ixvevik;

public final class TimerRequest extends HtspMessage {
    public TimerRequest(String str) {
        super(str);
    }
}
