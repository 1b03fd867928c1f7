/*
 * Serves two different fragments through one field. As a preference click listener, it treats
 * parent as the sources settings fragment and broadcasts a request to schedule a guide sync. As an
 * observer, it treats parent as the series grid and moves the selection to the series named by a
 * change event. Using a role that does not match the held fragment fails with a
 * ClassCastException.
 */
package app.epg;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.vod.SeriesCategoriesEditActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.quanotec.sparkle.SettingsActivity;

public final class SyncSettingsHandler implements Preference.OnPreferenceClickListener, Observer<Object> {

    public final Fragment parent;

    public SyncSettingsHandler(Fragment preference) {
        parent = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Fragment settingsFragment = (SettingsActivity.SourcesSettings.SourcesSettingsFragment) parent;
        // Defaults to 0 when the argument is absent; getArguments must not return null.
        int scheduleIntent = settingsFragment.getArguments().getInt("sync_internal", 0);
        Intent taskDispatcher = new Intent(settingsFragment.getActivity(), TaskReceiver.class);
        taskDispatcher.putExtra("sync_internal", scheduleIntent);
        // The intent is explicit to TaskReceiver, and the action string selects which task it
        // runs.
        taskDispatcher.setAction("se.elvinix.intent.TASK_SCHEDULE_EPG_SYNC");
        settingsFragment.getActivity().sendBroadcast(taskDispatcher);
        return true;
    }

    @Override
    public void onChanged(Object event) {
        SeriesFragment seriesFragment = (SeriesFragment) parent;
        SeriesCategoriesEditActivity.SeriesUpdates.ChangeEvent changeEvent =
                (SeriesCategoriesEditActivity.SeriesUpdates.ChangeEvent) event;
        if (changeEvent != null) {
            Long id = changeEvent.id;
            // Unboxing a null id would throw a NullPointerException, and ids of 0 or less are
            // ignored.
            if (id > 0L) {
                int position = SeriesFragment.findItemPosition(id, seriesFragment.seriesItems);
                // A found item is selected directly. Otherwise the id is left pending on the grid.
                if (position >= 0) {
                    seriesFragment.gridView.setSelectedPosition(position);
                    return;
                }
                seriesFragment.gridView.setPendingSelectedItem(id);
            }
        }
    }

}
