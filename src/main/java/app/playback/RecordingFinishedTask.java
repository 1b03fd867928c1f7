/*
 * Ties a DvrRecordingTask to a DvrRecordingService. Cancellation and status come from the service.
 * Finishing a recording runs the base handling, then broadcasts the result to TaskReceiver, then
 * releases a latch.
 */
package app.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.recording.Recording;
import app.recording.Timer;
import app.settings2.UriStorage;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.player.DvrRecordingService;

public final class RecordingFinishedTask extends DvrRecordingTask {
	public final DvrRecordingService service;
	public final int sourceId;
	/**
	 * This timer id and sourceId go into the broadcast; the constructor's task ids go only to the
	 * superclass.
	 */
	public final String timerId2;
	public final CountDownLatch latch;

	public RecordingFinishedTask(DvrRecordingService dvrRecordingService, Context context, String taskTimerId, int taskSourceId, String timerId, int sourceId, CountDownLatch countDownLatch) {
		super(taskSourceId, context, taskTimerId);
		this.service = dvrRecordingService;
		this.timerId2 = timerId;
		this.sourceId = sourceId;
		this.latch = countDownLatch;
	}

	@Override
	public final int getStatus() {
		// getStopReason is called only on API level 31 or later; older releases get the fixed
		// value -512.
		if (Build.VERSION.SDK_INT >= 31) {
			return this.service.getStopReason();
		}
		return -512;
	}

	@Override
	public final boolean isCancelled() {
		return this.service.isStopped();
	}

	@Override
	public final void finishRecording(boolean success, Timer.TimerBuilder timerBuilder, Recording.RecordingBuilder recordingBuilder, List<String> list, UriStorage uriStorage) {
		super.finishRecording(success, timerBuilder, recordingBuilder, list, uriStorage);
		Intent intent = new Intent(this.service.getApplicationContext(), TaskReceiver.class);
		intent.putExtra("sync_result", success);
		intent.putExtra("sync_source_id", this.sourceId);
		intent.putExtra("sync_timer_id", this.timerId2);
		intent.setAction("se.elvinix.intent.TASK_FINISHED_RECORDING");
		this.service.getApplicationContext().sendBroadcast(intent);
		// Counted down last, so a thread waiting on the latch resumes only after the broadcast has
		// been sent.
		this.latch.countDown();
	}
}
