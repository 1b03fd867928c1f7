/*
 * Receives the outcome of the cache controller's prepareSource call started by TimeshiftOpener,
 * then restarts playback with the starter's restart flag and callback. onComplete is the fallback
 * path, which drops timeshift and plays the stream directly. onProgress switches playback to read
 * from the timeshift buffer.
 */
package app.playback;

import android.net.Uri;

import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import se.quanotec.sparkle.R;

public final class TimeshiftOpenCallback implements PlayerCacheController.ProgressListener {
    public final TimeshiftOpener opener;

    public TimeshiftOpenCallback(TimeshiftOpener opener) {
        this.opener = opener;
    }

    @Override
    public final void onComplete() {
        TimeshiftStarter starter = this.opener.starter;
        // Releases the cache controller and closes the buffer before building a direct source,
        // then reports status 256, the same code tune sends when timeshift is not supported.
        starter.livePlayer.streamSession.release();
        starter.livePlayer.showTimeshiftError(new IOException(starter.livePlayer.context.getString(R.string.notification_timeshift_error_not_supported)));
        starter.livePlayer.closeTimeshift();
        PlaybackController.PlayerListener listener = starter.livePlayer.listener;
        if (listener != null) {
            listener.onStatusChanged(256);
        }
        LivePlayer outer = starter.livePlayer;
        // timeshiftMode is false here, so the HTTP and recording sources built for this stream
        // never run their position probe.
        outer.mediaSource = outer.createMediaSource(starter.uri, starter.drmManager, false, starter.streamType);
        starter.livePlayer.restartPlayback(starter.restart, starter.callback);
    }

    @Override
    public final void onProgress(int mode) {
        TimeshiftStarter starter = this.opener.starter;
        LivePlayer outer = starter.livePlayer;
        TimeshiftBuffer buffer = outer.clockSource;
        DrmSessionManager drmManager = starter.drmManager;
        // Reads from the buffer through SeekableDataSourceFactory; the shared retry extractor
        // factory takes the mode reported by the cache controller.
        SeekableDataSourceFactory dataSourceFactory = new SeekableDataSourceFactory(outer, buffer);
        SubtitleExtractorFactory extractorFactory = outer.retryDataSourceFactory;
        extractorFactory.setMode(mode);
        DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(-1);
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setMediaId("");
        List streamKeys = Collections.EMPTY_LIST;
        Uri uri = Uri.parse(buffer.streamUrl);
        Uri localConfiguration;
        if (uri != null) {
            localConfiguration = uri;
        } else {
            localConfiguration = null;
        }
        MediaItem mediaItem = itemBuilder.setUri(localConfiguration).setStreamKeys(streamKeys).build();
        // Every item gets the same DRM manager, and the loader checks whether to continue after
        // each 1048576 bytes read.
        outer.mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorFactory).setDrmSessionManagerProvider(item -> drmManager)
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).setContinueLoadingCheckIntervalBytes(1048576).createMediaSource(mediaItem);
        starter.livePlayer.restartPlayback(starter.restart, starter.callback);
    }
}
