/*
 * Looks up the position that HttpSeekSource should open at, run through execute(). The client's
 * findRecordingKey maps a time to a position for the current subscription id. The time is
 * pendingSeekMs when a seek is pending, otherwise the live position minus the time elapsed since
 * the player's clockValue.
 */
package app.playback;

import app.epg2.EpgSource;

public final class HttpPositionProbe extends EpgSource.RetryTask {
    public final HttpSeekSource seekSource;

    public HttpPositionProbe(HttpSeekSource outer) {
        super();
        this.seekSource = outer;
    }

    @Override
    public final Object call() {
        HttpSourceFactory sourceFactory = this.seekSource.factory;
        LivePlayer outer = sourceFactory.player;
        EpgSource mediaService = outer.mediaClient;
        String mediaKey = outer.subscriptionId;
        Long pendingSeekMs = outer.pendingSeekMs;
        return mediaService.findRecordingKey(pendingSeekMs != null
            ? pendingSeekMs.longValue()
            : outer.getLivePosition() - (System.currentTimeMillis() - sourceFactory.player.clockValue), mediaKey);
    }
}
