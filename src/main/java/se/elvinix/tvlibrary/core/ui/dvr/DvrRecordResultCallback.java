/*
 * Takes the result of a recording action on the quick-record screen and brings the screen's timer
 * in line with it. On a true result, the timer is deleted and a DVR sync broadcast is sent when
 * the callback was built with enabled set or the timer does not repeat. Otherwise a repeating
 * timer is kept but marked inactive. Whatever the result, the preference that started the action
 * is enabled again on the UI thread.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.Intent;

import androidx.preference.Preference;

import app.epg2.ResultCallback;
import app.catalog.provider.RecordingTimer;

import se.elvinix.tvlibrary.core.data.TaskReceiver;

public final class DvrRecordResultCallback implements ResultCallback
{
    public final DvrQuickRecordFragment.DvrQuickRecordContentFragment fragment;
    public final boolean enabled;
    public final Preference preference;

    public DvrRecordResultCallback(DvrQuickRecordFragment.DvrQuickRecordContentFragment fragment, boolean enabled, Preference preference)
    {
        this.fragment = fragment;
        this.enabled = enabled;
        this.preference = preference;
    }

    @Override
    public final void onResult(Object object)
    {
        // The result must be a Boolean or null; the cast allows nothing else.
        Boolean success = (Boolean)object;
        // Only a true result changes the timer. A false or null result leaves it
        // alone.
        if (Boolean.TRUE.equals(success))
        {
            // Example: with enabled false and isRepeat 1, the timer is kept and deactivated; with
            // enabled true, even a repeating timer is deleted.
            if (enabled || fragment.recordingTimer.isRepeat == 0)
            {
                fragment.repository.deleteTimer(fragment.recordingTimer.id);

                // Start a DVR sync
                Intent syncIntent = new Intent(fragment.activity, TaskReceiver.class);
                syncIntent.putExtra("sync_internal", fragment.syncInternal);
                syncIntent.putExtra("sync_override_start", 0);
                syncIntent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
                fragment.activity.sendBroadcast(syncIntent);
            }
            else
            {
                // The rebuilt timer is stored back on the fragment before the repository update,
                // so the fragment's copy and the stored one agree.
                RecordingTimer.RecordingTimerBuilder builder = RecordingTimer.toBuilder(fragment.recordingTimer);
                builder.isActive = 0; // Deactivate the timer
                fragment.recordingTimer = builder.build();
                fragment.repository.updateTimer(fragment.recordingTimer);
            }
        }

        // The preference is changed through runOnUiThread, so the change happens on the UI thread
        // whatever thread called onResult.
        fragment.activity.runOnUiThread(() -> preference.setEnabled(true));
    }
}
