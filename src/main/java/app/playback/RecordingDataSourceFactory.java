/*
 * Chooses the data source for recording playback. A URI whose third path segment is "recording",
 * such as path a/b/recording/7, gets a DvrFileDataSource. Any other URI gets a
 * RecordingSeekSource, which probes for its start position through RecordingPositionProbe only
 * when probeEnabled is set.
 */
package app.playback;

import android.net.Uri;

import androidx.media3.datasource.DataSource;

public final class RecordingDataSourceFactory implements DataSource.Factory {
    public final LivePlayer player;
    public final Uri uri;
    public final boolean probeEnabled;

    public RecordingDataSourceFactory(LivePlayer player, Uri uri, boolean probeEnabled) {
        this.player = player;
        this.uri = uri;
        this.probeEnabled = probeEnabled;
    }

    @Override
    public final DataSource createDataSource() {
        Uri uri = this.uri;
        int size = uri.getPathSegments().size();
        PlaybackController controller = this.player;
        if (size > 2 && "recording".equals(uri.getPathSegments().get(2))) {
            return new DvrFileDataSource(controller.mediaClient);
        }
        return new RecordingSeekSource(this, controller.mediaClient);
    }
}
