/*
 * When the countdown ends, opens the main activity on the channel named by the intent's
 * "sync_channel_id" extra, but only for a positive id; the dialog then finishes in every case. A
 * nested holder keeps one shared LiveData of a pending string value.
 */
package se.elvinix.tvlibrary.core.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;

import app.db.ChannelContract;
import app.settings2.DeviceUtils;
import app.settings.UriHelper;
import app.ui.CountdownDialogActivity;

public class ReminderDialog extends CountdownDialogActivity {
    @Override
    public final void onCountdownFinished() {
        long channelId = getIntent().getLongExtra("sync_channel_id", 0);
        // A missing extra reads as 0, so the dialog then just closes.
        if(channelId > 0) {
            // Touches these classes so their static state is initialized
            boolean enabled = DeviceUtils.enabled;
            Uri baseUri = UriHelper.baseUri;
            // The channel id is appended to ChannelContract.CONTENT_URI, so id 42 gives that URI
            // followed by "/42".
            Intent intent = DeviceUtils.buildMainActivityIntent(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId));
            startActivity(intent);
        }
        finish();
    }

    public static final class ReminderDialogHolder {
        public static ReminderDialogHolder instance;
        public final androidx.lifecycle.MutableLiveData<String> pendingValue = new androidx.lifecycle.MutableLiveData<>();

        /**
         * Creates the single holder on first use. The null check is repeated inside the lock so
         * two threads cannot both create one.
         */
        public static ReminderDialogHolder getInstance() {
            if (instance == null) {
                synchronized (ReminderDialogHolder.class) {
                    if (instance == null) {
                        instance = new ReminderDialogHolder();
                    }
                }
            }
            return instance;
        }
    }
}
