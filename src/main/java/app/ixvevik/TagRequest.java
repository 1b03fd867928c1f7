package app.ixvevik;

/**
 * HtspMessage subtype adding nothing; the string goes to the base constructor.
 */
public final class TagRequest extends HtspMessage {
    public TagRequest(String str) {
        super(str);
    }
}
