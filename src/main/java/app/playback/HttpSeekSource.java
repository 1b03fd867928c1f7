/*
 * HTTP data source for progressive streams that replaces the placeholder start position before
 * handing the spec to its delegate. If the player has a subscription id and the factory has
 * probing on, HttpPositionProbe supplies the position. If probing is off, or the probe throws or
 * returns null, the client's live offset is used instead. Any other position passes through
 * unchanged.
 */
package app.playback;

import androidx.media3.datasource.HttpDataSource;

import okhttp3.Call;
import androidx.media3.datasource.DataSpec;

public final class HttpSeekSource extends DelegatingHttpDataSource {
    public final HttpSourceFactory factory;

    public HttpSeekSource(HttpSourceFactory outer, Call.Factory transport, HttpDataSource.RequestProperties defaults, String userAgent) {
        super(defaults, userAgent, transport);
        this.factory = outer;
    }

    @Override
    public final long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        HttpSourceFactory ks = this.factory;
        LivePlayer livePlayer = ks.player;
        // Placeholder position: the real offset is looked up from the session
        if (dataSpec.position == 123456789L) {
            String mediaKey = livePlayer.subscriptionId;
            Long position = null;
            if (mediaKey != null && ks.probeEnabled) {
                try {
                    position = (Long) new HttpPositionProbe(this).execute();
                } catch (Exception e) {
                }
                // The pending seek is used up by this attempt even when the probe threw, so a
                // later open falls back to the live-position calculation in the probe.
                livePlayer.pendingSeekMs = null;
            }
            dataSpec = new DataSpec(dataSpec.uri,
                position != null ? position.longValue() : livePlayer.mediaClient.getLiveOffset(),
                dataSpec.length);
        }
        return delegate.open(dataSpec);
    }
}
