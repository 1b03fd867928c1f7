/*
 * Reacts to player events on behalf of a PlayerCacheController. State changes drive a one-time
 * ready callback, a 10 s buffering watchdog and a stop at the end of media. Track changes mark the
 * owner as live when a supported, selected video track exists. Errors stop playback up to three
 * times before being reported. It reads and writes the owner's ready, errorCount, closed and
 * liveStream fields and posts to owner.handler; most other listener methods are empty.
 */
package app.playback;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.source.BehindLiveWindowException;

import java.util.List;

public final class PlayerEventListener implements androidx.media3.common.Player.Listener {
    public final PlayerCacheController owner;
    public final PlayerCacheController.PlayerListener callback;

    public PlayerEventListener(PlayerCacheController owner, PlayerCacheController.PlayerListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onPositionDiscontinuity(androidx.media3.common.Player.PositionInfo first, androidx.media3.common.Player.PositionInfo second, int value) {}

    @Override
    public final void onIsLoadingChanged(boolean flag) {}

    @Override
    public final void onDeviceVolumeChanged(int value, boolean flag) {}

    @Override
    public final void onVolumeChanged(float value) {}

    @Override
    public final void onPlaybackStateChanged(int state) {
        // Every state change cancels the pending buffering check, so stopPlayback runs only if
        // buffering lasts 10 s with no other change and owner.closed is false.
        owner.handler.removeCallbacksAndMessages(null);
        // Media3 state 3 is Player.STATE_READY. onFinished fires only while owner.ready is false,
        // and the flag then blocks it on later ready states; resetting errorCount restarts the
        // error budget after each successful ready.
        if (state == 3) { // ready
            if (!owner.ready) {
                callback.onFinished();
                owner.ready = true;
            }
            owner.errorCount = 0;
        } else if (state == 2) { // buffering
            // Media3 state 2 is STATE_BUFFERING. The delayed check re-reads closed when it runs,
            // because the owner may have closed during the 10 s.
            owner.handler.postDelayed(() -> {
                if (!owner.closed) owner.stopPlayback();
            }, 10000L);
        } else if (state == 4 && !owner.closed) { // ended
            // State 4 is STATE_ENDED; an already closed owner is not stopped again.
            owner.stopPlayback();
        }
    }

    @Override
    public final void onMediaItemTransition(androidx.media3.common.MediaItem item, int value) {}

    @Override
    public final void onTracksChanged(androidx.media3.common.Tracks tracks) {
        // Check for video
        boolean video = false;
        com.google.common.collect.ImmutableList<androidx.media3.common.Tracks.Group> trackGroups = tracks.getGroups();
        for (int index = 0; index < trackGroups.size(); index++) {
            // Track type 2 is C.TRACK_TYPE_VIDEO in Media3.
            if (trackGroups.get(index).getType() == 2) { // video
                androidx.media3.common.Tracks.Group group = trackGroups.get(index);
                // A video group counts only if at least one of its tracks is supported. The inner
                // break leaves the track loop, and the check below then leaves the group loop.
                for (int i = 0; i < group.length; ++i)
                    if (group.isTrackSupported(i)) {
                        video = true;
                        break;
                    }
                if (video) break;
            }
        }

        // liveStream is only ever set to true here, never cleared, and only when video is both
        // supported and selected.
        if (video && tracks.isTypeSelected(2))
            owner.liveStream = true;
    }

    @Override
    public final void onMetadata(androidx.media3.common.Metadata value) {}

    @Override
    public final void onRepeatModeChanged(int value) {}

    @Override
    public final void onRenderedFirstFrame() {}

    public final void V() {}

    @Override
    public final void onCues(List list) {}

    @Override
    public final void onPlayWhenReadyChanged(boolean flag, int value) {}

    @Override
    public final void onPlaybackParametersChanged(androidx.media3.common.PlaybackParameters value) {}

    @Override
    public final void onMediaMetadataChanged(androidx.media3.common.MediaMetadata value) {}

    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {}

    @Override
    public final void onVideoSizeChanged(androidx.media3.common.VideoSize value) {}

    @Override
    public final void onPlaybackSuppressionReasonChanged(int value) {}

    @Override
    public final void onIsPlayingChanged(boolean flag) {}

    @Override
    public final void onSurfaceSizeChanged(int first, int second) {}

    @Override
    public final void onTrackSelectionParametersChanged(androidx.media3.common.TrackSelectionParameters value) {}

    @Override
    public final void onAvailableCommandsChanged(androidx.media3.common.Player.Commands value) {}

    @Override
    public final void onCues(androidx.media3.common.text.CueGroup value) {}

    @Override
    public final void onShuffleModeEnabledChanged(boolean flag) {}

    @Override
    public final void onPlayerError(PlaybackException error) {
        // Walks the cause chain, starting from the error's cause. A BehindLiveWindowException
        // found anywhere in it stops playback without touching errorCount.
        Throwable t = error.getCause();
        while (t != null) {
            if (t instanceof BehindLiveWindowException) {
                owner.stopPlayback();
                return;
            }
            t = t.getCause();
        }

        // Retry up to three times before reporting the error
        if (owner.errorCount++ < 3) {
            // errorCount is compared before it is incremented. Counts 0, 1 and 2 stop playback;
            // the fourth error since the last ready state (count 3) is passed to callback.onError,
            // and the counter keeps growing until a ready state resets it.
            owner.stopPlayback();
        } else callback.onError(error);
    }

    @Override
    public final void onAudioSessionIdChanged(int value) {}
}
