/*
 * Subclass of HtspMessage that loadCategories sends as a hello request.
 */
package app.ixvevik;

public final class GetCapabilitiesMessage extends HtspMessage {
    public GetCapabilitiesMessage(String method) {
        super(method);
    }
}
