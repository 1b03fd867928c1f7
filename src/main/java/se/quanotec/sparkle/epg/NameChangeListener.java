/*
 * Stores a new source title when the trimmed string differs from the current summary, then updates
 * the summary and posts a source-selection refresh. Non-string values and unchanged text return
 * false, so the preference keeps its value.
 */
package se.quanotec.sparkle.epg;

import androidx.preference.Preference;

import java.util.Objects;

/**
 * Title Preference Listener.
 */
public final class NameChangeListener implements Preference.OnPreferenceChangeListener {
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;

    public NameChangeListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue instanceof  String) {
            // The trimmed text is compared with the summary, so " News " against a summary of
            // "News" counts as unchanged.
            if (!Objects.equals(newValue.toString().trim(), preference.getSummary() != null ? preference.getSummary().toString() : null)) {
                this.fragment.repository.setSourceTitle(this.fragment.sourceId, newValue.toString().trim());
                preference.setSummary(newValue.toString().trim());
                SourceEditActivity.SourceEditFragment.SourceEditPreferences.postSourceSelection(this.fragment);
                return true;
            }
        }
        return false;
    }
}
