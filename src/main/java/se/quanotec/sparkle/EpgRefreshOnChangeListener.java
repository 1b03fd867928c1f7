/*
 * On any change to its preference, tells the shared live playback state that playback changed,
 * then accepts the change.
 */
package se.quanotec.sparkle;

import androidx.preference.Preference;

import app.ui.PlaybackFragment;

public final class EpgRefreshOnChangeListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        PlaybackFragment.PlaybackLiveState.getInstance().notifyPlaybackChanged();
        return true;
    }
}
