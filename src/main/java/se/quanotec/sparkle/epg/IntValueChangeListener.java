/*
 * Handles a change to a source's color. It compares the new value with the stored color, and when
 * they differ it stores the value, sets the summary to the color's name and posts a
 * source-selection refresh through the fragment. Returning false when nothing changed makes the
 * preference keep its old value.
 */
package se.quanotec.sparkle.epg;

import androidx.preference.Preference;

import app.settings2.SettingsStore;

/**
 * Color Preference Listener.
 *
 */
public final class IntValueChangeListener implements Preference.OnPreferenceChangeListener {
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;

    public IntValueChangeListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object colorValue) {

        Integer previousColor = this.fragment.repository.getSourceColor(this.fragment.sourceId, null);
        boolean changed;

        // A null value counts as a change only if a color was stored; two nulls, or a value equal
        // to the stored one, count as no change.
        if (colorValue == null && previousColor != null) {
            changed = true;
        } else if (colorValue != null && !colorValue.equals(previousColor)) {
            changed = true;
        } else {
            changed = false;
        }

        if (changed) {
            // The summary starts as the name for 0 and is replaced only when the new value is an
            // Integer, so clearing the color shows the name for 0.
            String summery = SettingsStore.colorName(this.fragment.requireActivity(), 0);

            if (colorValue instanceof  Integer) {
                summery = SettingsStore.colorName(this.fragment.requireActivity(), (int)colorValue);
            }

            // Update source.
            this.fragment.repository.setSourceColor(this.fragment.sourceId, (colorValue != null) ? (Integer)colorValue : null);

            preference.setSummary(summery);
            SourceEditActivity.SourceEditFragment.SourceEditPreferences.postSourceSelection(this.fragment);
            return true;
        }
        return false;
    }
}
