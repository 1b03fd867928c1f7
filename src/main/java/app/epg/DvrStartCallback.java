package app.epg;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.epg.ui.ProgramEntry;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.ui.DialogActivity;
import se.quanotec.sparkle.R;

/**
 *  A recording start callback.
 */
public final class DvrStartCallback implements DeviceUtils.AsyncCheck.ResultCallback
{
    public final EpgPlaybackFragment fragment;
    public final FragmentActivity activity;
    public final TvSettings settings;
    public final ProgramEntry recorder;

    /**
     *  Creates a new DVR start callback.
     *
     * @param fragment The hosting fragment.
     * @param activity The hosting activity.
     * @param settings The application settings.
     * @param recorder The program to record.
     */
    public DvrStartCallback(EpgPlaybackFragment fragment, FragmentActivity activity, TvSettings settings, ProgramEntry recorder) {
        this.fragment = fragment;
        this.activity = activity;
        this.settings = settings;
        this.recorder = recorder;
    }

    /**
     *  Handles the storage location result.
     *
     * @param result The result flag.
     */
    @Override
    public final void onResult(boolean result)
    {
        // Ensure we can proceed
        if (activity.isDestroyed() || !fragment.isAdded()) {
            // Here the result is dropped and neither the menu nor the dialog is shown.
            Log.w("eh.z1", "Activity was destroyed before async task was finished");
            return;
        }

        // Check for storage error
        if (!result && !settings.isRemindersEnabled())
        {
            // Show error message
            DeviceUtils.showMessage(activity,
                fragment.getString(R.string.notification_dvr_error), fragment.getString(R.string.notification_dvr_error_location_unavailable));

            // The location dialog replaces the record menu only when storage is unavailable and
            // reminders are disabled. If reminders are enabled, the menu is shown even with a
            // false result, and the series option defaults to false.
            Intent intent = new Intent(activity, DialogActivity.class);
            intent.putExtra("dialog_description", activity.getString(R.string.dialog_dvr_location_required));
            // Button 1
            intent.putExtra("dialog_button_1_text", activity.getString(R.string.dialog_dvr_location_required_ok));
            intent.putExtra("dialog_button_1_value", "dialog_result_yes");
            // Button 2
            intent.putExtra("dialog_button_2_text", activity.getString(R.string.dialog_dvr_location_required_cancel));
            intent.putExtra("dialog_button_2_value", "dialog_result_no");

            // Ask for a storage location
            fragment.confirmLauncher.launch(intent);
            // Returning here keeps the record menu from showing behind the dialog.
            return;
        }

        // Reload record menu with options
        fragment.handleProgramRecord(recorder, result,
            settings.isRemindersEnabled(), settings.preferences.getBoolean("series_recording_option", false));
    }
}
