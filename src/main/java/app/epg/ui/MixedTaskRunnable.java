/*
 * For id 0, outer is a TimelineAdapter and argument an EpgHolder. The task recomputes the
 * adapter's time range, from the current half hour minus any catch-up days to fourteen days after
 * the current half hour. If the range moved, it clears the cached program adapters and may reset
 * the scroll offset. It then always posts a TimelineRefreshRunnable to the adapter's handler.
 * Other ids do nothing.
 */
package app.epg.ui;


import java.util.concurrent.TimeUnit;


public final class MixedTaskRunnable implements Runnable {
    public final int id;
    public final Object outer;
    public final Object argument;

    public MixedTaskRunnable(Object outer, int id, Object argument) {
        this.id = id;
        this.outer = outer;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int id = this.id;
        Object outer = this.outer;
        Object argument = this.argument;
        switch (id) {
            case 0:
                TimelineAdapter timelineAdapter = (TimelineAdapter) outer;
                EpgHolder epgHolder = (EpgHolder) argument;
                // Saves the old start so the shift of the range can be measured below.
                long startTime = timelineAdapter.startTime;
                Integer catchupDays = timelineAdapter.source.getCatchupDays();
                long currentTime = System.currentTimeMillis();
                TimeUnit unit = TimeUnit.MINUTES;
                // the range starts on the current half hour, moved back by the catch-up days
                long rangeStart = currentTime - currentTime % unit.toMillis(30L);
                if (catchupDays != null) {
                    // A catch-up value of 0 or below still moves back one day. For example, 0 or 1
                    // gives one day and 3 gives three days.
                    rangeStart -= TimeUnit.DAYS.toMillis(Math.max(catchupDays.intValue(), 1));
                }
                long currentTime2 = System.currentTimeMillis();
                // For example, at 10:47 the end is 10:30 fourteen days later.
                long rangeEnd = currentTime2 - currentTime2 % unit.toMillis(30L) + TimeUnit.DAYS.toMillis(14L);
                // Both fields are overwritten regardless; changed only decides the reset and
                // clearing below.
                boolean changed = timelineAdapter.startTime != rangeStart || timelineAdapter.endTime != rangeEnd;
                timelineAdapter.startTime = rangeStart;
                timelineAdapter.endTime = rangeEnd;
                if (changed) {
                    // The old scroll time is shifted by how far the start moved. If that shifted
                    // time lies past the new end, the timeline's scroll delta goes back to 0.
                    if (rangeStart - startTime + epgHolder.epg.timelineAdapter.scrollTime > rangeEnd) {
                        epgHolder.epg.timeline.scrollDelta = 0;
                    }
                    // Cached program adapters are discarded whenever either bound changes.
                    epgHolder.epg.channelAdapter.programAdapters.clear();
                }
                timelineAdapter.handler.post(new TimelineRefreshRunnable(timelineAdapter, epgHolder));
                return;
            default:
                return;
        }
    }
}
