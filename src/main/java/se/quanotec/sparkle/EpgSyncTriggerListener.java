/*
 * Whatever the new value, each change asks the EPG sync monitor singleton to update its sync time,
 * then accepts the change.
 */
package se.quanotec.sparkle;

import androidx.preference.Preference;

import se.elvinix.tvlibrary.core.data.EpgSyncService;

public final class EpgSyncTriggerListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        EpgSyncService.EpgSyncMonitor.getInstance().updateSyncTime();
        return true;
    }
}
