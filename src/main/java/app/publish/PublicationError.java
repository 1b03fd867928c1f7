/*
 * Plain record of a failed publication, holding the cause, message, handler method and published
 * message, with a multi-line toString for output.
 */
package app.publish;

import java.lang.reflect.Method;

public final class PublicationError {
    public Throwable cause;
    public String message;
    public Method handler;
    public Object publishedMessage;

    @Override
    public final String toString() {
        // Uses the platform line separator so each field prints on its own tab-indented line; the
        // listener entry always prints as null.
        String str = System.getProperty("line.separator");
        return "PublicationError{" +
                str + "\tcause=" + cause +
                str + "\tmessage='" + message + '\'' +
                str + "\thandler=" + handler +
                str + "\tlistener=null" +
                str + "\tpublishedMessage=" + publishedMessage +
                '}';
    }
}
