/*
 * Runnable whose type picks one deferred action on target. Type 0 closes the sources screen, and 1
 * and 2 refresh a VOD browse or page fragment. Type 3 runs a self-repeating progress update for a
 * media source, and any other type dispatches an event on a listener dispatcher.
 */
package app.epg;

import java.util.concurrent.TimeUnit;

import se.elvinix.tvlibrary.core.ui.vod.VodBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.VodPageFragment;

public final class QueuedAction implements Runnable {
    public final int type;
    public final Object target;

    public QueuedAction(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                SourcesFragment sourcesFragment = (SourcesFragment) this.target;
                androidx.fragment.app.k0_2 fragmentManager = sourcesFragment.J;
                // closeScreen runs when J is null or its O() check is false.
                if (fragmentManager == null || !fragmentManager.O()) {
                    sourcesFragment.closeScreen();
                }
                break;
            case 1:
                VodBrowseFragment browseFragment = (VodBrowseFragment) this.target;
                browseFragment.refresh();
                break;
            case 2:
                VodPageFragment pageFragment = (VodPageFragment) this.target;
                pageFragment.refresh();
                break;
            case 3:
                androidx.media3.exoplayer.source.m_2 mediaSource = (androidx.media3.exoplayer.source.m_2) this.target;
                Long limit = mediaSource.D;
                // K, L and D must all be set, W.i() must be below D and n0 false; once any check
                // fails the cycle ends because nothing is reposted.
                if (mediaSource.K != null && mediaSource.L != null && limit != null && mediaSource.W.i() < limit.longValue() && !mediaSource.n0) {
                    // The step is the smaller of the microseconds since K and the room left
                    // between L and D; e.g. 5,000,000 µs since K with D − L = 3,000,000 advances
                    // by 3,000,000.
                    long min = Math.min(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis()) - mediaSource.K.longValue(), limit.longValue() - mediaSource.L.longValue());
                    playback.PlaybackSession session = mediaSource.F;
                    tracking.ProgressTracker tracker = session.tracker;
                    tracking.TrackedPeriod period = session.period;
                    tracker.advance(period, min);
                    mediaSource.J.postDelayed(new QueuedAction(3, mediaSource), 10000L);
                }
                break;
            default:
                events.ListenerDispatcher dispatcher = (events.ListenerDispatcher) this.target;
                // Only the dispatcher's own thread dispatches; run from any other thread does
                // nothing.
                if (Thread.currentThread() == dispatcher.thread) {
                    dispatcher.dispatch(-1, new androidx.fragment.app.o_2(8));
                }
                break;
        }
    }
}
