/*
 * Handles two callbacks for one owner. As a LiveData observer, it reacts to a channel edit by
 * dropping a ProgramGuideManager's cached channel data and announcing the change. As an activity
 * result callback, it opens the system settings screen for a permission when an OK result carries
 * that permission's request action.
 */
package app.epg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import se.elvinix.tvlibrary.core.ui.editor.ChannelEditActivity;
import se.quanotec.sparkle.R;

public final class ResultHandler implements androidx.lifecycle.Observer, androidx.activity.result.ActivityResultCallback {
    public final Object owner;

    public ResultHandler(Object obj) {
        this.owner = obj;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        ProgramGuideManager programGuideManager = (ProgramGuideManager) this.owner;
        ChannelEditActivity.ChannelEditRegistry.ChannelIdHolder entry = (ChannelEditActivity.ChannelEditRegistry.ChannelIdHolder) obj;
        // A null entry is ignored and nothing is invalidated.
        if (entry == null) {
            return;
        }
        Long l = entry.channelId;
        // If the edited id is among the manager's ids, the cached id list and that channel's cache
        // entry are dropped under the manager's lock, its pending update is discarded, and
        // listeners receive the channel. Otherwise only the id list is dropped and listeners
        // receive null.
        if (l != null && programGuideManager.getRecordingIds().contains(l)) {
            app.catalog.provider.Channel channel = programGuideManager.getChannel(l);
            synchronized (programGuideManager.lock) {
                programGuideManager.recordingIds = null;
                programGuideManager.channelCache.remove(channel.id);
            }
            programGuideManager.pendingUpdates.remove(channel.id);
            programGuideManager.notifyChannelSelected(channel);
            return;
        }
        synchronized (programGuideManager.lock) {
            programGuideManager.recordingIds = null;
        }
        programGuideManager.notifyChannelSelected(null);
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        Object obj2 = this.owner;
        androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) obj;
        app.settings.BaseActivity baseActivity = (app.settings.BaseActivity) obj2;
        if (result != null) {
            Intent intent = result.getData();
            if (intent != null) {
                String action = intent.getAction();
                // -1 is Activity.RESULT_OK. Cancelled results, and results without data, do
                // nothing.
                if (result.getResultCode() == -1) {
                    if ("dialog_request_alarm_permissions".equals(action)) {
                        // The exact-alarm settings screen exists only from API 31, so older
                        // devices skip this step without showing anything.
                        if (Build.VERSION.SDK_INT >= 31) {
                            try {
                                // The package: URI opens this app's own settings page. If no
                                // activity handles the intent, an error message is shown instead
                                // of a crash.
                                baseActivity.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM").setData(Uri.parse("package:" + baseActivity.getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                app.settings2.DeviceUtils.showMessage(baseActivity, baseActivity.getString(R.string.notification_error), baseActivity.getString(R.string.notification_error_device_unsupported));
                            }
                        }
                    } else if ("dialog_request_overlay_permissions".equals(action)) {
                        try {
                            baseActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION").setData(Uri.parse("package:" + baseActivity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            app.settings2.DeviceUtils.showMessage(baseActivity, baseActivity.getString(R.string.notification_error), baseActivity.getString(R.string.notification_error_device_unsupported));
                        }
                    }
                }
            }
        }
    }
}
