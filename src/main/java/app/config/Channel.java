package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * id, name, landavo id and type are required; the other fields may be null. The channel number is
 * kept as text and the subnumber separately as an Integer.
 */
@Root(name = "channel", strict = false)
public class Channel {
    @Element
    private String channel_id;

    @Element
    private String channel_name;

    @Element(required = false)
    private String channel_number;

    @Element
    private String channel_landavo_id;

    @Element
    private Integer channel_type;

    @Element(required = false)
    private Boolean channel_child_lock;

    @Element(required = false)
    private String channel_logo;

    @Element(required = false)
    private Integer channel_encrypted;

    @Element(required = false)
    private Integer channel_subnumber;

    public final String getChannelId() {
        return this.channel_id;
    }

    public final String getChannelLogo() {
        return this.channel_logo;
    }

    public final String getChannelName() {
        return this.channel_name;
    }

    public final String getChannelNumber() {
        return this.channel_number;
    }

    public final Integer getChannelSubnumber() {
        return this.channel_subnumber;
    }

    public final Integer getChannelType() {
        return this.channel_type;
    }
}
