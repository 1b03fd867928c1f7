package app.playback;

import app.epg2.EpgSource;
import androidx.media3.datasource.DataSpec;

public final class RecordingSeekSource extends ItemListFragment {
    public final RecordingDataSourceFactory factory;

    public RecordingSeekSource(RecordingDataSourceFactory outer, EpgSource remote) {
        super(remote);
        this.factory = outer;
    }

    /**
     * Only the marked position is rewritten. Other positions pass through unchanged.
     */
    @Override
    public final long open(DataSpec dataSpec) throws java.io.IOException {
        RecordingDataSourceFactory ks = this.factory;
        LivePlayer outer = ks.player;
        // A seek of the player (which opens at any position) asks as the placeholder does
        dataSpec = outer.pendingSeekMs != null ? dataSpec.buildUpon().setPosition(123456789L).build() : dataSpec;
        // Placeholder position: the real offset is looked up from the session
        if (dataSpec.position == 123456789L) {
            String mediaKey = outer.subscriptionId;
            Long position = null;
            // Probed only with a session id and probing enabled. A failed or empty probe starts at
            // offset 0.
            if (mediaKey != null && ks.probeEnabled) {
                try {
                    position = (Long) new RecordingPositionProbe(this).execute();
                } catch (Exception e) {
                }
                // Cleared after any probe attempt, so the next open falls back to the live
                // position.
                outer.pendingSeekMs = null;
            }
            dataSpec = new DataSpec(dataSpec.uri, position != null ? position.longValue() : 0L, dataSpec.length);
        }
        return super.open(dataSpec);
    }
}
