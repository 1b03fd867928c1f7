package app.epg;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.quanotec.sparkle.SettingsActivity;

/**
 * Click-listener role of the merged class SyncSettingsHandler; parent must be a
 * SourcesSettingsFragment.
 */
public final class SyncScheduleClickListener implements Preference.OnPreferenceClickListener {

    public final Fragment parent;

    public SyncScheduleClickListener(Fragment preference) {
        parent = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Fragment settingsFragment = (SettingsActivity.SourcesSettings.SourcesSettingsFragment) parent;
        // Broadcasts a schedule request to TaskReceiver with the stored sync_internal value, or 0
        // when it is unset.
        int scheduleIntent = settingsFragment.getArguments().getInt("sync_internal", 0);
        Intent taskDispatcher = new Intent(settingsFragment.getActivity(), TaskReceiver.class);
        taskDispatcher.putExtra("sync_internal", scheduleIntent);
        taskDispatcher.setAction("se.elvinix.intent.TASK_SCHEDULE_EPG_SYNC");
        settingsFragment.getActivity().sendBroadcast(taskDispatcher);
        return true;
    }
}
