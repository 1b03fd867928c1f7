/*
 * Subclass of HtspMessage that scheduleRecording sends as addAutorecEntry.
 */
package app.ixvevik;

public final class AddAutorecEntryMessage extends HtspMessage {

    public AddAutorecEntryMessage(String method) {
        super(method);
    }
}
