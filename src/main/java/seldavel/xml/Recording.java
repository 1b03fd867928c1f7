/*
 * Maps one recording entry. Name, status, quality, padding, timing, channel, id, recurring and the
 * four colour flags must all be present. File, subtitle, desc, firstrun, epg_event_oid and both
 * lists may be absent and then stay null. Start and duration arrive both as text and as numbers,
 * and only the numeric ticks and seconds have getters.
 */
package seldavel.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "recording", strict = false)
public class Recording {
    @Element(required = false)
    private String file;
    @Element
    private String name;
    @Element(required = false)
    private String subtitle;
    @Element(required = false)
    private String desc;
    @Element
    private String status;
    @Element
    private String quality;
    @Element
    private Long pre_padding;
    @Element
    private Long post_padding;
    @Element
    private String start_time;
    @Element
    private Long start_time_ticks;
    @Element
    private String duration;
    @Element
    private Long duration_seconds;
    @Element
    private String id;
    @Element(required = false)
    private Boolean firstrun;
    @Element
    private Boolean recurring;
    /**
     * Inline, so each reason element directly under recording adds one string, with no wrapper
     * element; if none is present the list stays null.
     */
    @ElementList(name = "reason", entry = "reason", required = false, inline = true)
    private List<String> reasons;
    /**
     * Uses the same inline scheme as reasons: each recurring_parent element adds one string to
     * this list.
     */
    @ElementList(name = "recurring_parent", entry = "recurring_parent", required = false, inline = true)
    private List<String> recurring_parents;
    @Element
    private String channel_id;
    @Element
    private String channel;
    @Element(required = false)
    private String epg_event_oid;
    @Element
    private Boolean red;
    @Element
    private Boolean green;
    @Element
    private Boolean yellow;
    @Element
    private Boolean blue;

    public final String getChannelId() { return channel_id; }
    public final String getDesc() { return desc; }
    public final Long getDurationSeconds() { return duration_seconds; }
    public final String getEpgEventOid() { return epg_event_oid; }
    public final String getId() { return id; }
    public final String getName() { return name; }
    public final Long getPostPadding() { return post_padding; }
    public final Long getPrePadding() { return pre_padding; }
    public final Boolean getRecurring() { return recurring; }
    public final List<String> getRecurringParents() { return recurring_parents; }
    public final Long getStartTimeTicks() { return start_time_ticks; }
    public final String getStatus() { return status; }
    public final String getSubtitle() { return subtitle; }
}
