package app.ixvevik;

/**
 * Subclass of HtspMessage that cancelRecording sends as cancelDvrEntry.
 */
public final class CancelDvrEntryMessage extends HtspMessage{
    public CancelDvrEntryMessage(String method){
        super(method);
    }
}
