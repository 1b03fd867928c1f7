/*
 * Keeps channels in a map keyed by id, exposes the live map, and can purge entries whose Channel
 * reports isEmpty.
 */
package app.iptv.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChannelRegistry
{

    private final Map<String, Channel> Channels = new HashMap<>();

    public final void removeEmptyChannels()
    {
        // Removing through the iterator avoids the ConcurrentModificationException that a direct
        // map remove would raise during the loop.
        Iterator<Map.Entry<String, Channel>> it = Channels.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Channel> pair = it.next();

            if (pair.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    public final Channel getChannel(String id)
    {
        return Channels.get(id);
    }

    public final Map<String, Channel> getChannels()
    {
        return Channels;
    }

    public final boolean hasChannels()
    {
        return !Channels.isEmpty();
    }

}
