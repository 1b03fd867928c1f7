/*
 * Pairs a channel id with its guide block; both elements are required, so parsing fails if either
 * is absent.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "channel_epg", strict = false)
public class ChannelEpg {

    @Element
    private String channel_id;

    @Element
    private LandavoEpg landavo_epg;

    public final String getChannelId() {
        return this.channel_id;
    }

    public final LandavoEpg getLandavoEpg() {
        return this.landavo_epg;
    }
}
