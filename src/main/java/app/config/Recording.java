/*
 * Binds one recording: required channel, recording and schedule ids plus a required nested
 * Program, with optional active and conflict flags that have no getters.
 */
package app.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "recording", strict = false)
public class Recording {

    @Element
    private String channel_id;

    @Element(required = false)
    private Boolean is_active;

    @Element(required = false)
    private Boolean is_conflict;

    /**
     * Parsed as Program, so its name, duration and start time must be present too.
     */
    @Element
    private Program program;

    @Element
    private String recording_id;

    @Element
    private String schedule_id;

    public final String getChannelId() {
        return this.channel_id;
    }

    public final Program getProgram() {
        return this.program;
    }

    public final String getRecordingId() {
        return this.recording_id;
    }

    public final String getScheduleId() {
        return this.schedule_id;
    }
}
