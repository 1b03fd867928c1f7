/*
 * Prepares playback of a programme for a recording task. run installs a PlayerCacheController on
 * the task, then starts it with the programme's title parsed as the URI, its episode number, the
 * DRM session manager and a RetryPolicy. Outcomes flow back through the streamStarted and finished
 * flags and the error list on the RecordingCallback.
 */
package app.playback;

import android.net.Uri;

import androidx.media3.common.PlaybackException;

import app.iptv.model.Programme;

public final class LicenseFetchTask implements Runnable {
	public final RecordingCallback callback;
	public final androidx.media3.exoplayer.drm.DrmSessionManager drmSessionManager;
	public final Programme programme;

	public LicenseFetchTask(RecordingCallback recordingCallback, Programme programme, androidx.media3.exoplayer.drm.DrmSessionManager drmSessionManager) {
		this.callback = recordingCallback;
		this.programme = programme;
		this.drmSessionManager = drmSessionManager;
	}

	@Override
	public final void run() {
		// The controller is stored on the task before prepareSource is called, because that call
		// is made through the stored field.
		this.callback.task.callback = new PlayerCacheController(this.callback.task.context, new PlayerCacheController.PlayerListener() {
			@Override
			public final void onFinished() {
				LicenseFetchTask.this.callback.task.streamStarted = true;
			}

			@Override
			public final void onError(PlaybackException playbackException) {
				LicenseFetchTask.this.callback.errors.add(LivePlayer.describeError(playbackException));
				LicenseFetchTask.this.callback.task.finished = true;
			}
		});
		this.callback.task.callback.prepareSource(Uri.parse(this.programme.title), this.drmSessionManager, this.callback.task.source, this.callback.output, this.programme.episodeNumber, new PlayerCacheController.ProgressListener() {
			@Override
			public final void onProgress(int percent) {
			}

			@Override
			public final void onComplete() {
				RecordingCallback recordingCallback = LicenseFetchTask.this.callback;
				// Skipped when onError has already finished the task, so one failure yields one
				// message.
				if (!recordingCallback.task.finished) {
					recordingCallback.errors.add("Stream unsupported");
					recordingCallback.task.finished = true;
				}
			}
		}, new RetryPolicy(this));
	}
}
