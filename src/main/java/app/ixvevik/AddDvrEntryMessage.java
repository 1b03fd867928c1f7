/*
 * Builds an addDvrEntry message from a channel, a title, a description and start and stop times.
 */
package app.ixvevik;

public final class AddDvrEntryMessage extends HtspMessage{
    public AddDvrEntryMessage(
        Long start, Long stop, String channelId,
        String title, String description
    ){
        super("addDvrEntry");

        put(Long.parseLong(channelId), "channelId");
        put(title, "title");
        // Start and stop arrive in milliseconds and are sent as whole seconds, so 90,500 becomes
        // 90.
        put(start / 1000L, "start");
        put(stop / 1000L, "stop");
        put(description, "description");
    }
}
