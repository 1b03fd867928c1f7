/*
 * Runs on the player's looper after TimeshiftStarter. With no timeshift buffer it builds a direct
 * media source and restarts playback. Otherwise it hands the URI, DRM manager, client, buffer and
 * stream type to the cache controller, with a TimeshiftOpenCallback that finishes the switch.
 */
package app.playback;

import androidx.media3.exoplayer.drm.DrmSessionManager;

public final class TimeshiftOpener implements Runnable {
    public final TimeshiftStarter starter;

    public TimeshiftOpener(TimeshiftStarter timeshiftStarter) {
        this.starter = timeshiftStarter;
    }

    @Override
    public final void run() {
        TimeshiftStarter starter = this.starter;
        DrmSessionManager drm = starter.drmManager;
        LivePlayer outer = starter.livePlayer;
        TimeshiftBuffer buffer = outer.clockSource;
        if (buffer == null) {
            outer.mediaSource = outer.createMediaSource(starter.uri, drm, false, starter.streamType);
            outer.restartPlayback(starter.restart, starter.callback);
            return;
        }
        outer.streamSession.prepareSource(starter.uri, drm, outer.mediaClient, buffer, starter.streamType, new TimeshiftOpenCallback(this), null);
    }
}
