/*
 * Fetches the existing notification channel with id MONITOR_SERVICE_CHANNEL from the given
 * manager; it does not create one.
 */
package app.settings2;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {
	public static NotificationChannel getMonitorChannel(NotificationManager manager) {
		return manager.getNotificationChannel("MONITOR_SERVICE_CHANNEL");
	}
}
