/*
 * Subclass of HtspMessage that supportsChannel sends as deleteDvrEntry.
 */
package app.ixvevik;

public final class DeleteDvrEntryMessage extends HtspMessage{
    public DeleteDvrEntryMessage(String method){
        super(method);
    }
}
