package app.config;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer of search_epg: one channel_epg per requested channel.
 */
@Root(name = "epg_searcher", strict = false)
public class EpgSearchResult {
    @ElementList(inline = true, required = false)
    private List<ChannelEpg> channel_epg;

    public final List<ChannelEpg> getChannelEpg() {
        return this.channel_epg;
    }
}
