package app.config;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer of get_channels: the server's channels.
 */
@Root(name = "channels", strict = false)
public class Channels {
    @ElementList(inline = true, required = false)
    private List<Channel> channel;

    public final List<Channel> getChannels() {
        return this.channel;
    }
}
