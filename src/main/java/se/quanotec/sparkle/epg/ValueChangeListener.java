/*
 * Stores a trimmed user agent for the source when it differs from the preference summary, updates
 * the summary and notifies the shared playback state instance. Non-string or unchanged values
 * return false.
 */
package se.quanotec.sparkle.epg;

import androidx.preference.Preference;

import java.util.Objects;

import app.ui.PlaybackFragment;

/**
 * Edit Text Preference Listener.
 */
public final class ValueChangeListener implements Preference.OnPreferenceChangeListener {
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;

    public ValueChangeListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue instanceof  String) {
            // Trimming happens before both the comparison and the write, so added surrounding
            // spaces alone never cause a write.
            if (!Objects.equals(newValue.toString().trim(), preference.getSummary() != null ? preference.getSummary().toString() : null)) {
                this.fragment.repository.setUserAgent(this.fragment.sourceId, newValue.toString().trim());
                preference.setSummary(newValue.toString().trim());
                PlaybackFragment.PlaybackLiveState.getInstance().notifyPlaybackChanged();
                return true;
            }
        }
        return false;
    }
}
