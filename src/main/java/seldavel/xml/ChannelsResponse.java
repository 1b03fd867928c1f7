/*
 * Maps the channel list reply: a stat attribute on the rsp root and a wrapped channels element
 * whose entries become Channel objects.
 */
package seldavel.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="rsp", strict = false)
public class ChannelsResponse {
    @Attribute
    private String stat;
    @ElementList
    private List<Channel> channels;

    public final List<Channel> getChannels() { return channels; }
}
