package app.playback;

import java.util.ArrayList;

import se.elvinix.tvlibrary.core.ui.view.PlaybackControlsPresenter;

public final class PlaybackProgressListener extends d1.e_2.a_2 {
	public final PlaybackControlGlue owner;

	public PlaybackProgressListener(PlaybackControlGlue playbackControlGlue) {
		this.owner = playbackControlGlue;
	}

	/**
	 * Listeners are told only when a value actually changed.
	 */
	public final void a(d1.e_2 adapter) {
		PlaybackControlGlue glue = this.owner;
		PlaybackControlGlue.AbstractProgressAction controls = glue.controls;
		if (controls != null) {
			long bufferedPosition = adapter.a();
			if (controls.bufferedPosition != bufferedPosition) {
				controls.bufferedPosition = bufferedPosition;
				PlaybackControlGlue.AbstractProgressAction.Listener listener = controls.listener;
				if (listener != null) {
					PlaybackControlsPresenter.ViewHolder viewHolder = ((PlaybackControlsPresenter.ViewHolder.ProgressCallback) listener).viewHolder;
					// Scale the position against the duration to the seek bar's int range
					int progress = (int) ((double) bufferedPosition / viewHolder.totalDuration * 2.147483647E09);
					viewHolder.seekBar.setBufferedProgress(progress);
				}
			}
			if (adapter instanceof PlaybackTicker) {
				PlaybackControlGlue.AbstractProgressAction currentControls = glue.controls;
				PlaybackTicker playbackTicker = (PlaybackTicker) adapter;
				long timeSinceSeek = playbackTicker.getTimeSinceSeek();
				if (currentControls.offsetFromStart != timeSinceSeek) {
					currentControls.offsetFromStart = timeSinceSeek;
					PlaybackControlGlue.AbstractProgressAction.Listener listener = currentControls.listener;
					if (listener != null) {
						PlaybackControlsPresenter.ViewHolder.setOffsetFromStart(((PlaybackControlsPresenter.ViewHolder.ProgressCallback) listener).viewHolder, timeSinceSeek);
					}
				}
				// Total progress is set on every call, not only on change.
				glue.controls.setTotalProgress(playbackTicker.getTimeSinceStart());
			}
		}
	}

	public final void b(d1.e_2 adapter) {
		PlaybackControlGlue glue = this.owner;
		PlaybackControlGlue.AbstractProgressAction controls = glue.controls;
		if (controls != null) {
			// Position is -1 whenever adapter.e() is false.
			controls.setPosition(adapter.e() ? adapter.b() : -1L);
			if (adapter instanceof PlaybackTicker) {
				PlaybackControlGlue.AbstractProgressAction currentControls = glue.controls;
				long seekOffset = ((PlaybackTicker) adapter).getSeekOffset();
				if (currentControls.offsetFromEnd != seekOffset) {
					currentControls.offsetFromEnd = seekOffset;
					PlaybackControlGlue.AbstractProgressAction.Listener listener = currentControls.listener;
					if (listener != null) {
						PlaybackControlsPresenter.ViewHolder.setOffsetFromEnd(((PlaybackControlsPresenter.ViewHolder.ProgressCallback) listener).viewHolder, seekOffset);
					}
				}
			}
		}
	}

	public final void c(d1.e_2 adapter) {
		PlaybackControlGlue.AbstractProgressAction controls = this.owner.controls;
		if (controls != null) {
			long duration;
			if (adapter.e()) {
				duration = adapter.c();
			} else {
				// Same -1 rule as for position when adapter.e() is false.
				duration = -1L;
			}
			if (controls.duration != duration) {
				controls.duration = duration;
				PlaybackControlGlue.AbstractProgressAction.Listener listener = controls.listener;
				if (listener != null) {
					PlaybackControlsPresenter.ViewHolder viewHolder = ((PlaybackControlsPresenter.ViewHolder.ProgressCallback) listener).viewHolder;
					StringBuilder builder = viewHolder.timeBuilder;
					// The view reformats its text only when its own totalDuration differs, so an
					// unchanged value costs no formatting.
					if (viewHolder.totalDuration != duration) {
						viewHolder.totalDuration = duration;
						PlaybackControlsPresenter.ViewHolder.formatTime(duration, builder);
						viewHolder.totalTimeView.setText(builder.toString());
					}
				}
			}
		}
	}

	/**
	 * Controls are updated before callbacks are read.
	 */
	public final void d() {
		PlaybackControlGlue playbackControlGlue = this.owner;
		playbackControlGlue.updateControls();
		ArrayList list;
		if (playbackControlGlue.playerCallbacks == null) {
			list = null;
		} else {
			// Iterates over a copy, so changes to playerCallbacks during the loop have no effect.
			list = new ArrayList<>(playbackControlGlue.playerCallbacks);
		}
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				((d1.c_2.a_2) list.get(i)).getClass();
			}
		}
	}
}
