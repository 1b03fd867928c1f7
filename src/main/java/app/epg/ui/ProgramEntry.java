/*
 * Immutable slot in a channel's guide row. It carries a program, recording timer or reminder,
 * along with start and end times and a placeholder flag.
 */
package app.epg.ui;

import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.Reminder;

public final class ProgramEntry {
    public final Long id;
    public final Long channelId;
    public final ContentItem program;
    public final RecordingTimer recording;
    public final Reminder schedule;
    public final Long startTime;
    public final Long endTime;
    public final boolean placeholder;

    public ProgramEntry(Long l, Long l2, ContentItem contentItem, RecordingTimer recordingTimer, Reminder reminder, Long l3, Long l4, boolean z) {
        this.id = l;
        this.channelId = l2;
        this.program = contentItem;
        this.recording = recordingTimer;
        this.schedule = reminder;
        this.startTime = l3;
        this.endTime = l4;
        this.placeholder = z;
    }

    public final long getId() {
        ContentItem contentItem = this.program;
        // Slots with a program use its row id. Slots without one use the negated end time, so an
        // end of 1000 gives -1000 and gap slots with different end times get different ids.
        // endTime must be non-null on that path.
        return contentItem != null ? contentItem.rowId.longValue() : -this.endTime.longValue();
    }

    public final boolean isCatchupAvailable() {
        long jCurrentTimeMillis = System.currentTimeMillis();
        ContentItem contentItem = this.program;
        // Needs a program flagged watchNext, together with either a start before now or a non-null
        // internalProviderId. startTime must be non-null when watchNext is true.
        return contentItem != null && Boolean.TRUE.equals(contentItem.watchNext) && (this.startTime.longValue() < jCurrentTimeMillis || contentItem.internalProviderId != null);
    }

    public final boolean isOnAir() {
        long jCurrentTimeMillis = System.currentTimeMillis();
        // The start is inclusive and the end exclusive, so a program ending exactly now is no
        // longer on air.
        return this.startTime.longValue() <= jCurrentTimeMillis && this.endTime.longValue() > jCurrentTimeMillis;
    }
}
