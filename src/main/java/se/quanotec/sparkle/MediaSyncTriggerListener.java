/*
 * On any change to its preference, asks both the movie and the series sync monitors to update
 * their sync times, then accepts the change.
 */
package se.quanotec.sparkle;

import androidx.preference.Preference;

import se.elvinix.tvlibrary.core.data.MovieSyncService;
import se.elvinix.tvlibrary.core.data.SeriesSyncService;

public final class MediaSyncTriggerListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MovieSyncService.MovieSyncMonitor.getInstance().updateSyncTime();
        SeriesSyncService.SeriesSyncMonitor.getInstance().updateSyncTime();
        return true;
    }
}
