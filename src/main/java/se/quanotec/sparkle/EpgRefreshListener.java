/*
 * On any change to its preference, records a new EPG sync time through the shared monitor and
 * accepts the change.
 */
package se.quanotec.sparkle;

import androidx.preference.Preference;

import se.elvinix.tvlibrary.core.data.EpgSyncService;

public final class EpgRefreshListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        EpgSyncService.EpgSyncMonitor.getInstance().updateSyncTime();
        return true;
    }
}
