/*
 * Same lookup as the HTTP probe but for RecordingSeekSource. The client maps pendingSeekMs, or
 * with none the live position less the time since clockValue, to a position for the current
 * subscription id.
 */
package app.playback;

import app.epg2.EpgSource;

public final class RecordingPositionProbe extends EpgSource.RetryTask {
    public final RecordingSeekSource seekSource;

    public RecordingPositionProbe(RecordingSeekSource outer) {
        super();
        this.seekSource = outer;
    }

    @Override
    public final Object call() {
        RecordingDataSourceFactory sourceFactory = this.seekSource.factory;
        LivePlayer outer = sourceFactory.player;
        EpgSource mediaService = outer.mediaClient;
        String mediaKey = outer.subscriptionId;
        Long pendingSeekMs = outer.pendingSeekMs;
        return mediaService.findRecordingKey(pendingSeekMs != null
            ? pendingSeekMs.longValue()
            : outer.getLivePosition() - (System.currentTimeMillis() - sourceFactory.player.clockValue), mediaKey);
    }
}
