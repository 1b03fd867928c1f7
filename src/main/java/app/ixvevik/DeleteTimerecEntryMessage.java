/*
 * Subclass of HtspMessage that cancelRecording uses as a deleteTimerecEntry fallback.
 */
package app.ixvevik;

public final class DeleteTimerecEntryMessage extends HtspMessage{
    public DeleteTimerecEntryMessage(String method){
        super(method);
    }
}
