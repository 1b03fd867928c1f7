/*
 * Decides from the sync work list whether source sync is running and passes that to the settings
 * fragment. A RUNNING entry means busy; otherwise an idle verdict depends on whether periodic
 * updates are enabled. When no verdict can be reached, or the activity is missing or destroyed,
 * the fragment is not updated.
 */
package app.sync;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import app.settings.TvSettings;
import androidx.work.WorkInfo;

import java.util.List;

import se.quanotec.sparkle.SettingsActivity;

/**
 * Observes the WorkInfo list of the source sync: owner is the sources settings fragment, value
 * its activity.
 */
public final class WorkStatusHandler implements Observer {
    public final Object owner;
    public final Object value;

    public WorkStatusHandler(Object obj, Object obj2) {
        this.owner = obj;
        this.value = obj2;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Object obj) {
        SettingsActivity.SourcesSettings.SourcesSettingsFragment sourcesSettingsFragment = (SettingsActivity.SourcesSettings.SourcesSettingsFragment) this.owner;
        Activity activity = (FragmentActivity) this.value;
        List list = (List) obj;
        sourcesSettingsFragment.getClass();
        // Null means no verdict, so the preference is left untouched.
        Boolean bool = null;
        if (list != null) {
            // 86400000 ms, one day, is passed to getUpdateInterval; an interval of 0 is treated as
            // periodic updates being off.
            long interval = new TvSettings(activity).getUpdateInterval(86400000L);
            for (WorkInfo jobInfo : (List<WorkInfo>) list) {
                WorkInfo.State status = jobInfo.getState();
                // RUNNING wins over every other entry, so the loop stops at the first one.
                if (status == WorkInfo.State.RUNNING) {
                    bool = Boolean.TRUE;
                    break;
                }
                // With periodic updates, an ENQUEUED entry means idle; without them, any finished
                // entry does. For example, interval greater than 0 with entries ENQUEUED then
                // RUNNING gives TRUE.
                if ((interval > 0 && status == WorkInfo.State.ENQUEUED) || (interval == 0 && status.isFinished())) {
                    bool = Boolean.FALSE;
                }
            }
        }
        // A destroyed activity is checked because the update uses it after the work list changed.
        if (bool == null || activity == null || activity.isDestroyed()) {
            return;
        }
        sourcesSettingsFragment.updateSourcesPreference(activity, bool);
    }
}
