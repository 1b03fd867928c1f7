package app.epg;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.api.TimerResponse;
import app.async.AsyncCallback;
import app.catalog.provider.ContentItem;
import app.model.Timer;
import app.settings2.DeviceUtils;
import se.quanotec.sparkle.R;

/**
 *  A timer request create callback.
 */
public final class TimerCreateCallback implements AsyncCallback {

    public final EpgPlaybackFragment fragment;
    public final FragmentActivity activity;
    public final ContentItem timerRequest;

    /**
     *  Creates a new timer creation callback.
     *
     * @param fragment The hosting fragment.
     * @param activity The hosting activity.
     * @param timerRequest The timer request.
     */
    public TimerCreateCallback(EpgPlaybackFragment fragment, FragmentActivity activity, ContentItem timerRequest) {
        this.fragment = fragment;
        this.activity = activity;
        this.timerRequest = timerRequest;
    }

    /**
     *  Sets the resulting item from the timer request.
     *
     * @param o The timer request response.
     */
    @Override
    public final void onResult(Object o)
    {
        // A null response means the create failed and shows the error message. On success the
        // timer gets -1 as its first id, and active and repeating become 1 only when exactly TRUE,
        // so null counts as 0.
        TimerResponse result = (TimerResponse) o;

        // Ensure we can proceed
        if (activity.isDestroyed() || !fragment.X0()) {
            // Here the response is dropped, even a successful one; no timer is stored and no
            // message is shown.
            Log.w("eh.z1", "Activity was destroyed before async task was finished");
            return;
        }

        // Handle timer update
        if (result != null)
        {
            // Add timer reference
            Timer item = new Timer(-1L, result.id, result.title, timerRequest.channelId,
                Boolean.TRUE.equals(result.active) ? 1 : 0, Boolean.TRUE.equals(result.repeating) ? 1 : 0, timerRequest.programId,
                result.program.title, result.program.subtitle, result.program.description, result.program.startTime,
                result.program.endTime, null, result.program.imageUrl, result.program.season, result.program.episode, null);
            // Create timer reference
            fragment.dataManager.timers.insert(item);
            // Show success message
            DeviceUtils.showMessage(fragment.M0(), fragment.S0(R.string.notification_timer_created), timerRequest.title);
        }
        else
        {
            // Show failure message
            DeviceUtils.showMessage(fragment.M0(), fragment.S0(R.string.notification_timer_error),
                fragment.T0(R.string.notification_timer_error_create, timerRequest.title));
        }
    }
}
