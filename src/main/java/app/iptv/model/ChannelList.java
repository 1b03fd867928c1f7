/*
 * Wraps a raw list of channels and returns the first one whose id or name equals the given string,
 * or null when none matches.
 */
package app.iptv.model;

import java.util.ArrayList;

public final class ChannelList {

    public final ArrayList channels;
    public ChannelList(ArrayList channels)
    {
        this.channels = channels;
    }

    public final Channel findByChannelId(String channelId)
    {
        // Every element must be a Channel with a non-null id, because both the cast and the equals
        // call rely on it.
        for (Channel channel : (ArrayList<Channel>) this.channels) {
            if (channel.getChannelId().equals(channelId)) {
                return channel;
            }
        }

        return null;
    }

    public final Channel findByName(String name)
    {
        for (Channel channel : (ArrayList<Channel>) this.channels) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }

        return null;
    }

}
