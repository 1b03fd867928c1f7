/*
 * Builds an addTimerecEntry message whose start and stop are minutes after the given day
 * beginnings, with the title also used as the name.
 */
package app.ixvevik;

import java.util.concurrent.TimeUnit;

public final class AddTimerecEntryMessage extends HtspMessage {
    public AddTimerecEntryMessage(
        String title,
        String channelId,
        Long start,
        long startDayBegin,
        Long stop,
        long stopDayBegin
    ) {
        super("addTimerecEntry");

        put(title, "name");
        put(title, "title");
        put(Long.parseLong(channelId), "channelId");
        // A start 75,600,000 ms after startDayBegin is sent as 1260 minutes.
        put(TimeUnit.MILLISECONDS.toMinutes(start - startDayBegin), "start");
        put(TimeUnit.MILLISECONDS.toMinutes(stop - stopDayBegin), "stop");
    }
}
