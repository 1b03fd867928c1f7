package app.epg;

import androidx.preference.Preference;
import androidx.work.WorkManager;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.quanotec.sparkle.SettingsActivity;

/**
 * Click on the source update entry while an update runs: cancels the running guide
 * synchronization. The entry returns to its idle state when the work reports that it stopped.
 */
public final class SourceUpdateCancelListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SourcesSettings.SourcesSettingsFragment fragment;

    public SourceUpdateCancelListener(SettingsActivity.SourcesSettings.SourcesSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (fragment.getActivity() == null) return false;
        // Work enqueued for a worker class carries the class name as a tag
        WorkManager.getInstance(fragment.getActivity()).cancelAllWorkByTag(EpgSyncService.class.getName());
        return true;
    }
}
