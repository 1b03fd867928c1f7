/*
 * Maps a listings block: one required channel_id followed by that channel's programmes.
 */
package seldavel.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "listings", strict = false)
public class ChannelListings {
    @Element
    private String channel_id;
    /**
     * Inline means each l element sits directly under listings with no wrapper element; with
     * required = false, a block without programmes leaves this list null.
     */
    @ElementList(inline = true, required=false)
    private List<Program> l;

    public final String getChannelId() { return channel_id; }
    public final List<Program> getPrograms() { return l; }
}
