/*
 * Maps the group list reply: a stat attribute on the rsp root and a wrapped groups element whose
 * entries become ChannelGroup objects.
 */
package seldavel.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="rsp", strict = false)
public class GroupsResponse {
    @Attribute
    private String stat;
    @ElementList
    private List<ChannelGroup> groups;

    public final List<ChannelGroup> getGroups() { return groups; }
}
