/*
 * Keeps a stored genre color in step with a preference: a change is accepted only when the new
 * value differs from what the store holds for the entry's key, and then the summary label and the
 * store are both updated.
 */
package se.quanotec.sparkle;

import androidx.preference.Preference;

import app.settings.TvSettings;

import java.util.Map;

public final class ValueChangeListener implements Preference.OnPreferenceChangeListener {
    public final TvSettings store;
    public final Map.Entry entry;
    public final IntStringLinkedMap labels;

    public ValueChangeListener(TvSettings store, Map.Entry entry, IntStringLinkedMap labels) {
        this.store = store;
        this.entry = entry;
        this.labels = labels;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = (String) entry.getKey();
        final Integer value = store.getGenreColor(key);
        if ((newValue == null && value != null) ||
                (newValue != null && !newValue.equals(value))) {
            // Example: newValue 3 with labels holding 3 shows labels.get(3); a null or unknown
            // value falls back to the label at key 0, and only Integer values are stored, anything
            // else as null.
            preference.setSummary(newValue instanceof Integer && labels.containsKey(newValue)
                    ? labels.get(newValue)
                    : labels.get(0));
            store.setGenreColor(newValue instanceof Integer ? (Integer) newValue : null,
                    (String) entry.getKey());
            return true;
        } else {
            return false;
        }
    }
}
