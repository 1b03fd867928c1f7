package app.epg.ui;

import se.quanotec.sparkle.epg.EpgController;
import se.quanotec.sparkle.epg.Timeline;

/**
 * The guide's timeline refresh, kind 1 of the merged app.media.DispatchRunnable (whose other kinds
 * are library code): refreshes the timeline and moves its window to the current half hour.
 */
public final class TimelineRefreshRunnable implements Runnable {
    public final TimelineAdapter target;
    public final EpgHolder payload;

    public TimelineRefreshRunnable(TimelineAdapter target, EpgHolder payload) {
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The adapter is refreshed before the delayed task is posted and before the window
        // is recomputed.
        target.notifyDataSetChanged();
        EpgController epgController = payload.epg;
        epgController.epg.post(new DelayedTaskRunnable(0, payload));
        long currentTimeMillis = System.currentTimeMillis();
        // The visible window starts at the current half hour.
        long halfHour = 1800000L;
        // Example: at 3,000,000 ms, 3,000,000 % 1,800,000 = 1,200,000, so startTime is
        // 1,800,000.
        long startTime = currentTimeMillis - (currentTimeMillis % halfHour);
        Timeline timeline = epgController.timeline;
        // Pixel width over pixels per hour gives the visible span. With width 1200 and
        // hourWidth 400, the span is 3 hours (10,800,000 ms) after startTime. Multiplying
        // before dividing keeps whole milliseconds, and the long literal keeps the product
        // from overflowing int.
        long endTime = ((timeline.getWidth() * 3600000L) / EpgController.timelineWidthPerHour) + startTime;
        TimelineAdapter controllerAdapter = epgController.timelineAdapter;
        // currentTime is updated on every run, while the window bounds are written only
        // when one of them changed.
        controllerAdapter.lastUpdate = startTime;
        if (startTime != controllerAdapter.visibleEnd || endTime != controllerAdapter.scrollTime) {
            controllerAdapter.visibleEnd = startTime;
            controllerAdapter.scrollTime = endTime;
        }
        // Scrolls to startTime measured from originTime, so the timeline opens at the
        // current half hour.
        timeline.scrollToOffset(EpgController.millisToPixels(controllerAdapter.visibleEnd - controllerAdapter.startTime), false);
    }
}
