/*
 * Runnable that scrolls every EPG row listener to a new time and then reports the location change.
 * It skips all of this when the guide's pendingTime already equals that time.
 */
package app.epg;

import android.view.ViewGroup;

import java.util.List;
import java.util.Objects;

import se.quanotec.sparkle.epg.EpgController;

public final class EpgRefreshTask implements Runnable {
    private final ChannelGuideFragment guide;
    private final long time;
    private final List items;
    private final ViewGroup container;

    public EpgRefreshTask(ChannelGuideFragment guide, long time, List items, ViewGroup container) {
        this.guide = guide;
        this.time = time;
        this.items = items;
        this.container = container;
    }

    @Override
    public void run() {
        /* Only when time actually has been changed we do an update. */
        if (!Objects.equals(this.guide.pendingTime, this.time)) {
            // Stored before the rows scroll, so a queued task carrying the same time finds it
            // equal and does nothing.
            this.guide.pendingTime = this.time;

            /* Update all rows */
            for (EpgController.EpgRowListener listener : (List<EpgController.EpgRowListener>) this.items) {
                listener.scrollToTime(this.time);
            }

            ChannelGuideFragment.notifyLocationChanged(this.container, this.items);
        }
    }
}
