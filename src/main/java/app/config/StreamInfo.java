package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Answer of play_channel: the handle of the started stream and its URL.
 */
@Root(name = "stream", strict = false)
public class StreamInfo {
    @Element(name = "channel_handle", required = false)
    private Long channel_handle;

    @Element(name = "url", required = false)
    private String url;

    public final Long getChannelHandle() {
        return this.channel_handle;
    }

    public final String getUrl() {
        return this.url;
    }
}
