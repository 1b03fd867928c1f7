/*
 * An HTSP message that carries only the method name it is given.
 */
package app.ixvevik;

public final class AuthenticateRequest extends HtspMessage {
    public AuthenticateRequest(String str) {
        super(str);
    }
}
