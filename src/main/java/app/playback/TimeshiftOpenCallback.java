package app.playback;

import android.net.Uri;

import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import app.extract.ExtractorAdapter;
import com.google.common.collect.ImmutableList;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import se.quanotec.sparkle.R;

/**
 * Receives the outcome of preparing a timeshift source through the cache controller.
 */
public final class TimeshiftOpenCallback implements PlayerCacheController.ProgressListener {
    public final TimeshiftOpener opener;

    public TimeshiftOpenCallback(TimeshiftOpener opener) {
        this.opener = opener;
    }

    /**
     * Timeshift could not be used. The cache session and buffer are torn down, state 256 is
     * reported, and the stream is played directly without probing.
     */
    @Override
    public final void onComplete() {
        TimeshiftStarter starter = this.opener.starter;
        starter.livePlayer.streamSession.release();
        starter.livePlayer.showTimeshiftError(new IOException(starter.livePlayer.context.getString(R.string.notification_timeshift_error_not_supported)));
        starter.livePlayer.closeTimeshift();
        PlaybackController.PlayerListener listener = starter.livePlayer.listener;
        if (listener != null) {
            listener.onStatusChanged(256);
        }
        LivePlayer outer = starter.livePlayer;
        outer.mediaSource = outer.createMediaSource(starter.uri, starter.drmManager, false, starter.streamType);
        starter.livePlayer.restartPlayback(starter.restart, starter.callback);
    }

    /**
     * The buffer is ready. The stream is played from the timeshift buffer, using the retry
     * extractor factory switched to the reported mode.
     */
    @Override
    public final void onProgress(int mode) {
        TimeshiftStarter starter = this.opener.starter;
        LivePlayer outer = starter.livePlayer;
        TimeshiftBuffer buffer = outer.clockSource;
        DrmSessionManager drmManager = starter.drmManager;
        TimeshiftDataSourceFactory dataSourceFactory = new TimeshiftDataSourceFactory(outer, buffer);
        SubtitleExtractorFactory extractorFactory = outer.retryDataSourceFactory;
        extractorFactory.setMode(mode);
        ExtractorAdapter extractorAdapter = new ExtractorAdapter(extractorFactory);
        DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(-1);
        MediaItem.ClippingConfiguration.Builder clippingBuilder = new MediaItem.ClippingConfiguration.Builder();
        List streamKeys = Collections.EMPTY_LIST;
        RegularImmutableList subtitleConfigurations = RegularImmutableList.EMPTY;
        MediaItem.LiveConfiguration.Builder liveBuilder = new MediaItem.LiveConfiguration.Builder();
        MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;
        // buffer.streamUrl must be non-null for parsing to succeed.
        Uri uri = Uri.parse(buffer.streamUrl);
        MediaItem.LocalConfiguration localConfiguration;
        if (uri != null) {
            localConfiguration = new MediaItem.LocalConfiguration(uri, null, null, streamKeys, subtitleConfigurations, -9223372036854775807L, null);
        } else {
            localConfiguration = null;
        }
        MediaItem mediaItem = new MediaItem("", new MediaItem.ClippingProperties(clippingBuilder), localConfiguration,
                new MediaItem.LiveConfiguration(liveBuilder), MediaMetadata.EMPTY, requestMetadata);
        outer.mediaSource = new ProgressiveMediaSource(mediaItem, dataSourceFactory, extractorAdapter, drmManager,
                loadErrorHandlingPolicy, 1048576, null);
        starter.livePlayer.restartPlayback(starter.restart, starter.callback);
    }
}
