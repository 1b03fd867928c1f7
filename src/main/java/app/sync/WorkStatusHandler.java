package app.sync;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import app.metrics.DropRecord;
import app.scheduler.TaskScheduler.TaskCallback;
import app.settings.TvSettings;
import app.work.JobInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.quanotec.sparkle.SettingsActivity;

/**
 * owner and value change type with the callback: SyncManager and HashMap for execute, settings
 * fragment and activity for onChanged.
 */
public final class WorkStatusHandler implements TaskCallback, Observer {
    public final Object owner;
    public final Object value;

    public WorkStatusHandler(Object obj, Object obj2) {
        this.owner = obj;
        this.value = obj2;
    }

    @Override // app.scheduler.TaskScheduler.TaskCallback
    public Object execute() {
        SyncManager syncManager = (SyncManager) this.owner;
        // Each key is a String and each value an Integer count, all recorded as invalid payload
        // drops.
        for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.value).entrySet()) {
            syncManager.metricsStore.recordDropped(((Integer) entry.getValue()).intValue(), DropRecord.Reason.INVALID_PAYLOD, (String) entry.getKey());
        }
        return null;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Object obj) {
        SettingsActivity.SourcesSettings.SourcesSettingsFragment sourcesSettingsFragment = (SettingsActivity.SourcesSettings.SourcesSettingsFragment) this.owner;
        Activity activity = (FragmentActivity) this.value;
        List list = (List) obj;
        sourcesSettingsFragment.getClass();
        Boolean bool = null;
        if (list != null) {
            // 86400000 ms is 24 hours, used when no interval is stored.
            long interval = new TvSettings(activity).getUpdateInterval(86400000L);
            for (JobInfo jobInfo : (List<JobInfo>) list) {
                JobInfo.Status status = jobInfo.status;
                // A running job wins and ends the scan; only this sets TRUE.
                if (status == JobInfo.Status.RUNNING) {
                    bool = Boolean.TRUE;
                    break;
                }
                // With periodic updates an enqueued job counts as idle; with interval 0 a finished
                // job does.
                if ((interval > 0 && status == JobInfo.Status.ENQUEUED) || (interval == 0 && status.isDone())) {
                    bool = Boolean.FALSE;
                }
            }
        }
        // No matching job, or a missing or destroyed activity, leaves the preference untouched.
        if (bool == null || activity == null || activity.isDestroyed()) {
            return;
        }
        sourcesSettingsFragment.updateSourcesPreference(activity, bool);
    }
}
