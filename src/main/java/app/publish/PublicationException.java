/*
 * Checked exception for publication failures, with the three usual constructors: message, message
 * with cause, and cause alone.
 */
package app.publish;

public final class PublicationException extends Exception {

    public PublicationException(String str) {
        super(str);
    }

    public PublicationException(String str, Throwable th) {
        super(str, th);
    }

    public PublicationException(Throwable th) {
        super(th);
    }
}
