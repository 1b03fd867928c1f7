package app.iptv.model;

import java.util.Objects;

/**
 * A schedule (series or repeating recording rule) of a source backend: margins in the backend's
 * units, weekdays as a bit mask, and the program pattern it matches.
 */
public class RecordingEntry {
    public final String id;
    public final String channelId;
    public final Integer preMargin;
    public final Integer postMargin;
    public final Integer weekdayMask;
    public final Program program;

    public RecordingEntry(String id, String channelId, Integer preMargin, Integer postMargin, Integer weekdayMask, Program program) {
        this.id = id;
        this.channelId = channelId;
        this.preMargin = preMargin;
        this.postMargin = postMargin;
        this.weekdayMask = weekdayMask;
        this.program = program;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordingEntry)) return false;
        RecordingEntry e = (RecordingEntry) o;
        return Objects.equals(id, e.id) && Objects.equals(channelId, e.channelId)
                && Objects.equals(preMargin, e.preMargin) && Objects.equals(postMargin, e.postMargin)
                && Objects.equals(weekdayMask, e.weekdayMask) && Objects.equals(program, e.program);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, channelId);
    }
}
