/*
 * When run, reports a recording's duration to the LivePlayer as onProgress(2, durationMillis),
 * reading the duration at run time rather than at construction.
 */
package app.playback;

import app.catalog.provider.ContentItem;

public final class RecordingProgressTask implements Runnable {
	public final LivePlayer owner;
	public final ContentItem recording;

	public RecordingProgressTask(LivePlayer livePlayer, ContentItem recording) {
		this.owner = livePlayer;
		this.recording = recording;
	}

	@Override
	public final void run() {
		long duration = this.recording.durationMillis;
		this.owner.onProgress(2, duration);
	}
}
