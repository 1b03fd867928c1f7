package app.ixvevik;

/**
 * Subclass of HtspMessage that cancelRecording sends as updateDvrEntry.
 */
public final class UpdateDvrEntryMessage extends HtspMessage{
    public UpdateDvrEntryMessage(String method){
        super(method);
    }
}
