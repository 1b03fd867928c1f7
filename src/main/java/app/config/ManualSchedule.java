/*
 * Binds a manual schedule with a fixed start time and duration. day_mask, duration,
 * recordings_to_keep and start_time are required, so parsing fails without them, while channel_id
 * and title may come back null.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "manual", strict = false)
public class ManualSchedule {

    @Element(required = false)
    private String channel_id;

    @Element
    private Integer day_mask;

    @Element
    private Long duration;

    @Element
    private Integer recordings_to_keep;

    @Element
    private Long start_time;

    @Element(required = false)
    private String title;

    public final String getChannelId() {
        return this.channel_id;
    }

    public final Integer getDayMask() {
        return this.day_mask;
    }

    public final Long getDuration() {
        return this.duration;
    }

    public final Long getStartTime() {
        return this.start_time;
    }

    public final String getTitle() {
        return this.title;
    }
}
