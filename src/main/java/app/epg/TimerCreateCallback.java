package app.epg;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.iptv.model.ProgramEntry;
import app.epg2.ResultCallback;
import app.catalog.provider.ContentItem;
import app.catalog.provider.RecordingTimer;
import app.settings2.DeviceUtils;
import se.quanotec.sparkle.R;

/**
 *  A timer request create callback.
 */
public final class TimerCreateCallback implements ResultCallback {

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
        ProgramEntry result = (ProgramEntry) o;

        // Ensure we can proceed
        if (activity.isDestroyed() || !fragment.isAdded()) {
            // Here the response is dropped, even a successful one; no timer is stored and no
            // message is shown.
            Log.w("eh.z1", "Activity was destroyed before async task was finished");
            return;
        }

        // Handle timer update
        if (result != null)
        {
            // Add timer reference
            RecordingTimer item = new RecordingTimer(-1L, result.id, result.scheduleId, timerRequest.channelId,
                Boolean.TRUE.equals(result.enabled) ? 1 : 0, Boolean.TRUE.equals(result.repeat) ? 1 : 0, timerRequest.categoryId, result.program.programId,
                result.program.title, result.program.description, result.program.startTime, result.program.duration,
                result.program.imageUrl, result.program.contentRating, result.program.season, result.program.episode, result.program.episodeTitle);
            // Create timer reference
            fragment.dataManager.repository.insertTimer(item);
            // Show success message
            DeviceUtils.showMessage(fragment.getActivity(), fragment.getString(R.string.notification_timer_created), timerRequest.title);
        }
        else
        {
            // Show failure message
            DeviceUtils.showMessage(fragment.getActivity(), fragment.getString(R.string.notification_timer_error),
                fragment.getString(R.string.notification_timer_error_create, timerRequest.title));
        }
    }
}
