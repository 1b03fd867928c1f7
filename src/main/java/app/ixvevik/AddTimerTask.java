/*
 * Adds a recording timer on the server, or switches an existing disabled one back on, as a
 * background task. run() first asks the backend for a matching program entry. If that entry exists
 * but is disabled, an updateDvrEntry request enables it, and the result callback receives an
 * enabled copy. Otherwise an addDvrEntry request is built from the event id or, failing that, from
 * channel, title, start and stop, and its reply goes to the separate add callback. An exception on
 * any path reports null through the result callback.
 */
package app.ixvevik;

import android.util.Log;

import app.epg2.ResultCallback;
import app.iptv.model.ProgramEntry;

public final class AddTimerTask implements Runnable {
    public final HtspBackend connection;
    public final String channelName;
    public final String eventId;
    public final Long start;
    public final Long stop;
    public final ResultCallback callback;
    /**
     * The add paths report through this callback, while the re-enable path and exceptions report
     * through the result callback, so a caller has to listen on both.
     */
    public final HtspClient.ResponseCallback addCallback;
    public final String title;
    public final String description;

    public AddTimerTask(HtspBackend htspBackend,
                        String channel,
                        String eventId,
                        Long start,
                        Long stop,
                        ResultCallback resultCallback,
                        HtspClient.ResponseCallback addCallbackInner,
                        String title,
                        String description) {
        connection = htspBackend;
        channelName = channel;
        this.eventId = eventId;
        this.start = start;
        this.stop = stop;
        callback = resultCallback;
        addCallback = addCallbackInner;
        this.title = title;
        this.description = description;
    }

    @Override
    public final void run() {
        String channel = channelName;
        String eventId = this.eventId;
        Long start = this.start;
        Long stop = this.stop;
        ResultCallback callback = this.callback;
        HtspClient.ResponseCallback addCallbackInner = addCallback;
        String description = this.description;
        HtspBackend conn = connection;
        try {
            ProgramEntry program = conn.findProgram(channel, eventId, start, stop);
            // an existing but disabled entry is re-enabled instead of added again
            if (program != null && Boolean.FALSE.equals(program.enabled)) {
                // The backend's downloader has to be an HtspConnection; any other type throws
                // ClassCastException, which the catch below turns into a null result.
                HtspConnection base = (HtspConnection) conn.httpDownloader;
                HtspMessage request = new UpdateDvrEntryMessage("updateDvrEntry");
                // program.id has to hold a decimal number; a NumberFormatException ends in the
                // catch with a null result.
                request.put(Long.parseLong(program.id), "id");
                request.put(1, "enabled");
                base.transport.request(request);
                // The server reply is not inspected. The caller gets a copy marked enabled as
                // soon as the request returns.
                callback.onResult(new ProgramEntry(program.id, program.scheduleId, program.channelId, Boolean.TRUE, program.repeat, program.program));
                return;
            }
            String contentName = title;
            // An event id wins over the other data, so title, start and stop are not sent when it
            // is present.
            if (eventId != null) {
                HtspConnection base = (HtspConnection) conn.httpDownloader;
                HtspMessage request = new BasicMessage("addDvrEntry");
                // A non-numeric event id fails to parse here and also ends in the catch.
                request.put(Long.parseLong(eventId), "eventId");
                addCallbackInner.onResponse(base.transport.request(request));
            }
            else if (channel != null && contentName != null && start != null && stop != null) {
                HtspConnection base = (HtspConnection) conn.httpDownloader;
                addCallbackInner.onResponse(base.transport.request(new AddDvrEntryMessage(start, stop, channel, contentName, description)));
            }
            else {
                // Without an event id, channel, title, start and stop must all be non-null;
                // otherwise the add callback gets null in place of a server reply.
                Log.e("wi.p", "Not enough data to add timer");
                addCallbackInner.onResponse(null);
            }
        }
        catch (Exception ignored) {
            Log.e("wi.p", "Unhandled exception when adding timer details.");
            callback.onResult(null);
        }
    }
}
