/*
 * Maps one channel group with just a required name and id; it uses the root name channel, like
 * Channel, and ignores unknown children.
 */
package seldavel.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "channel", strict = false)
public class ChannelGroup {
    @Element
    private String name;
    @Element
    private String id;

    public final String getId() { return id; }
    public final String getName() { return name; }
}
