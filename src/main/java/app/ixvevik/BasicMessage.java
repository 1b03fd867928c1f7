package app.ixvevik;

/**
 * Subclass of HtspMessage whose constructor only forwards the method name.
 */
public final class BasicMessage extends HtspMessage{
    public BasicMessage(String method){
        super(method);
    }
}
