/*
 * Subclass of HtspMessage that cancelRecording sends as deleteAutorecEntry.
 */
package app.ixvevik;

public final class DeleteAutorecEntryMessage extends HtspMessage{
    public DeleteAutorecEntryMessage(String method){
        super(method);
    }
}
