/*
 * Runs as a WorkManager worker that promotes itself to a foreground service with an ongoing
 * notification, then blocks its background thread until the latch it hands to a
 * RecordingFinishedTask is counted down. The constructor makes sure the notification channel
 * exists, getForegroundInfo builds the notification on that channel, and doWork reads the source
 * and timer ids from the input data, runs the task and waits. Once the wait ends, the work reports
 * success whether the latch was released or the wait was interrupted.
 */
package se.elvinix.tvlibrary.core.player;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.playback.RecordingFinishedTask;
import app.settings2.DeviceUtils;

import java.util.concurrent.CountDownLatch;

import se.quanotec.sparkle.R;

public class DvrRecordingService extends Worker
{
	public DvrRecordingService(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);

		// Notification channels exist only from API 26; the channel is created once and reused
		// later, and its id must match the one the builder uses in getForegroundInfo.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = notificationManager.getNotificationChannel("RECORDING_SERVICES_CHANNEL");
			if(channel == null)
			{
				channel = new NotificationChannel("RECORDING_SERVICES_CHANNEL", DeviceUtils.getAppName(getApplicationContext(), false), NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	@NonNull
	@Override
	public ForegroundInfo getForegroundInfo()
	{
		// Notification shown while the work runs in the foreground
		Context context = getApplicationContext();
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "RECORDING_SERVICES_CHANNEL");
		notificationBuilder.setContentTitle(DeviceUtils.getAppName(context, false));
		notificationBuilder.setTicker(DeviceUtils.getAppName(context, false));
		notificationBuilder.setSmallIcon(R.mipmap.ic_simple);
		notificationBuilder.setOngoing(true);
		// Cancel action
		String cancelTitle = context.getString(R.string.timer_details_cancel);
		// The cancel action's PendingIntent asks WorkManager to cancel this work request by its
		// id.
		notificationBuilder.addAction(android.R.drawable.ic_delete, cancelTitle, WorkManager.getInstance(context).createCancelPendingIntent(getId()));

		Notification notification = notificationBuilder.build();

		// From API 29 the foreground info also declares the data sync service type; both branches
		// use notification id 1.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			return new ForegroundInfo(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else
		{
			return new ForegroundInfo(1, notification);
		}
	}

	@Override public void onStopped()
	{
		// Nothing to do in here
	}

	@NonNull
	@Override
	public Result doWork()
	{
		// Set high priority process
		setForegroundAsync(getForegroundInfo());

		// Get timer to record
		int recordingSourceId = getInputData().getInt("sync_source_id", -1);
		String recordingTimerId = getInputData().getString("sync_timer_id");

		// Wait for timer to finish (since this method run in a worker, it's OK to run waits here)
		CountDownLatch signal = new CountDownLatch(1);
		// run() is called directly, so the task starts on this worker thread; the same timer id
		// and source id fill both pairs of arguments. A missing source id arrives as -1 and a
		// missing timer id as null.
		new RecordingFinishedTask(this, getApplicationContext(), recordingTimerId, recordingSourceId, recordingTimerId, recordingSourceId, signal).run();

		try
		{
			signal.await();
		} catch(InterruptedException e)
		{
			// An interrupt ends the wait early; it is only logged and the work still returns
			// success below.
			Log.w(DvrRecordingService.class.getName(), "Waiting for DVR recording interrupted");
		}

		return Result.success();
	}
}
