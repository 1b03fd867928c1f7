/*
 * Maps a session reply; sid is optional, so a reply carrying only stat still parses and getSid
 * then returns null.
 */
package seldavel.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="rsp", strict = false)
public class SessionResponse {
    @Attribute
    private String stat;
    @Element(required = false)
    private String sid;

    public final String getSid() { return sid; }
    public final String getStat() { return stat; }
}
