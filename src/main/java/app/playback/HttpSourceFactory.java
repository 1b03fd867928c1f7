/*
 * Media3 HTTP data source factory for progressive streams. Every source it makes is an
 * HttpSeekSource bound to this factory, so it can reach the player and the probe flag. Requests
 * use the media client's HTTP client, picked by the alternate-client setting, and the client's
 * user agent for this URI.
 */
package app.playback;

import android.net.Uri;

import androidx.media3.datasource.HttpDataSource;

import app.settings.TvSettings;
import okhttp3.Call;

public final class HttpSourceFactory extends HttpDataSource.BaseFactory {
    public final LivePlayer player;
    public final TvSettings settings;
    public final Uri uri;
    /**
     * Comes from the timeshift-mode argument of LivePlayer.createMediaSource; HttpSeekSource only
     * runs its position probe when this is true.
     */
    public final boolean probeEnabled;

    public HttpSourceFactory(LivePlayer outer, TvSettings settings, Uri uri, boolean timeshiftEnabled) {
        super();
        this.player = outer;
        this.settings = settings;
        this.uri = uri;
        this.probeEnabled = timeshiftEnabled;
    }

    @Override
    public final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties requestProperties) {
        PlaybackController outer = this.player;
        return new HttpSeekSource(this,
            (Call.Factory) outer.mediaClient.getClientBase().getHttpClient(this.settings.isAlternateClient()), requestProperties,
            outer.mediaClient.getUserAgent(this.uri));
    }
}
