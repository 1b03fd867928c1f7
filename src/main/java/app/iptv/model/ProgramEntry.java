package app.iptv.model;

import java.util.Objects;

/**
 * A timer of a source backend: one recording of one program, possibly made by a schedule rule
 * (scheduleId).
 */
public class ProgramEntry {
    public final String id;
    public final String scheduleId;
    public final String channelId;
    public final Boolean enabled;
    public final Boolean repeat;
    public final Program program;

    public ProgramEntry(String id, String scheduleId, String channelId, Boolean enabled, Boolean repeat, Program program) {
        this.id = id;
        this.scheduleId = scheduleId;
        this.channelId = channelId;
        this.enabled = enabled;
        this.repeat = repeat;
        this.program = program;
    }

    public final boolean isEnabled() {
        return !Boolean.FALSE.equals(enabled);
    }

    public final boolean isRepeat() {
        return Boolean.TRUE.equals(repeat);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProgramEntry)) return false;
        ProgramEntry e = (ProgramEntry) o;
        return Objects.equals(id, e.id) && Objects.equals(scheduleId, e.scheduleId)
                && Objects.equals(channelId, e.channelId) && Objects.equals(enabled, e.enabled)
                && Objects.equals(repeat, e.repeat) && Objects.equals(program, e.program);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, scheduleId, channelId);
    }
}
