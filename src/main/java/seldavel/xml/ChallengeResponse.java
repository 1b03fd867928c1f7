/*
 * Maps a challenge reply: stat on the rsp root plus salt and sid, both required, so a reply
 * missing either fails to parse; strict = false skips any other children.
 */
package seldavel.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="rsp", strict = false)
public class ChallengeResponse {
    @Attribute
    private String stat;
    @Element
    private String salt;
    @Element
    private String sid;

    public final String getSalt() { return salt; }
    public final String getSid() { return sid; }
    public final String getStat() { return stat; }
}
