/*
 * Maps the listings reply, whose single required listings element carries a channel id and its
 * programmes.
 */
package seldavel.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="rsp", strict = false)
public class ListingsResponse {
    @Attribute
    private String stat;
    @Element
    private ChannelListings listings;

    public final ChannelListings getListings() { return listings; }
}
