package app.ixvevik;

/**
 * Subclass of HtspMessage that fetchChannelPrograms sends as getEvents.
 */
public final class PlainMessage extends HtspMessage{
    public PlainMessage(String method){
        super(method);
    }
}
