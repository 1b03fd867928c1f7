/*
 * Copies player adapter readings onto the glue's ProgressAction and tells its listener only when a
 * value changes. The buffered position lands in controls.duration and the duration in
 * controls.startTime. When the adapter is a PlaybackTicker, time since seek also goes to
 * maxPosition, seek offset to endTime, and time since start to setBufferedPosition. Each handler
 * does nothing while the glue has no controls, except the play-state handler, which always
 * refreshes the glue and notifies its player callbacks.
 */
package app.playback;

import java.util.ArrayList;

import androidx.leanback.media.PlayerAdapter;

public final class PlaybackProgressListener extends PlayerAdapter.Callback {
	public final PlaybackControlGlue owner;

	public PlaybackProgressListener(PlaybackControlGlue playbackControlGlue) {
		this.owner = playbackControlGlue;
	}

	public final void onBufferedPositionChanged(PlayerAdapter adapter) {
		PlaybackControlGlue glue = this.owner;
		PlaybackControlGlue.ProgressAction controls = glue.controls;
		if (controls != null) {
			long bufferedPosition = adapter.getBufferedPosition();
			if (controls.duration != bufferedPosition) {
				controls.duration = bufferedPosition;
				PlaybackControlGlue.ProgressAction.Listener listener = controls.listener;
				if (listener != null) {
					// The row scales the position against the duration to the seek bar's int range
					listener.onProgressUpdated(controls);
				}
			}
			// Only PlaybackTicker adapters supply these extra values; other adapters update just
			// the field above.
			if (adapter instanceof PlaybackTicker) {
				PlaybackControlGlue.ProgressAction currentControls = glue.controls;
				PlaybackTicker playbackTicker = (PlaybackTicker) adapter;
				long timeSinceSeek = playbackTicker.getTimeSinceSeek();
				if (currentControls.maxPosition != timeSinceSeek) {
					currentControls.maxPosition = timeSinceSeek;
					PlaybackControlGlue.ProgressAction.Listener listener = currentControls.listener;
					if (listener != null) {
						listener.onProgressUpdated(currentControls);
					}
				}
				// Unlike the fields above, this value is pushed on every callback, with no change
				// check here.
				glue.controls.setBufferedPosition(playbackTicker.getTimeSinceStart());
			}
		}
	}

	public final void onCurrentPositionChanged(PlayerAdapter adapter) {
		PlaybackControlGlue glue = this.owner;
		PlaybackControlGlue.ProgressAction controls = glue.controls;
		if (controls != null) {
			// Position is -1 whenever adapter.isPrepared() is false.
			controls.setPosition(adapter.isPrepared() ? adapter.getCurrentPosition() : -1L);
			if (adapter instanceof PlaybackTicker) {
				PlaybackControlGlue.ProgressAction currentControls = glue.controls;
				long seekOffset = ((PlaybackTicker) adapter).getSeekOffset();
				// Example: a seek offset of 30000 against a stored 30000 sends nothing; a new
				// 45000 is stored and reported once.
				if (currentControls.endTime != seekOffset) {
					currentControls.endTime = seekOffset;
					PlaybackControlGlue.ProgressAction.Listener listener = currentControls.listener;
					if (listener != null) {
						listener.onProgressUpdated(currentControls);
					}
				}
			}
		}
	}

	public final void onDurationChanged(PlayerAdapter adapter) {
		PlaybackControlGlue.ProgressAction controls = this.owner.controls;
		if (controls != null) {
			long duration;
			if (adapter.isPrepared()) {
				duration = adapter.getDuration();
			} else {
				// Same -1 rule as for position when adapter.isPrepared() is false.
				duration = -1L;
			}
			if (controls.startTime != duration) {
				controls.startTime = duration;
				PlaybackControlGlue.ProgressAction.Listener listener = controls.listener;
				if (listener != null) {
					// The row reformats its text only when its own duration differs, so an
					// unchanged value costs no formatting.
					listener.onDurationUpdated(controls);
				}
			}
		}
	}

	public final void onPlayStateChanged(PlayerAdapter adapter) {
		PlaybackControlGlue playbackControlGlue = this.owner;
		playbackControlGlue.updateControls();
		ArrayList list;
		if (playbackControlGlue.playerCallbacks() == null) {
			list = null;
		} else {
			// The callbacks are copied first, so a callback that registers or removes callbacks
			// during dispatch does not disturb this loop.
			list = new ArrayList<>(playbackControlGlue.playerCallbacks());
		}
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				((androidx.leanback.media.PlaybackGlue.PlayerCallback) list.get(i)).onPlayStateChanged(playbackControlGlue);
			}
		}
	}
}
