/*
 * Handles a pick for one remote key binding: if the chosen key code differs from the stored
 * mapping, it shows the matching label as the summary and stores the new binding.
 */
package se.quanotec.sparkle;

import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import app.settings.TvSettings;

import java.util.Map;

public final class KeyBindingListener implements Preference.OnPreferenceChangeListener {

    public final TvSettings settings;
    public final Map.Entry entry;
    public final KeyLabelMap labels;

    public KeyBindingListener(@NonNull TvSettings settings, @NonNull Map.Entry entry, @NonNull KeyLabelMap labels) {
        this.settings = settings;
        this.entry = entry;
        this.labels = labels;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // User picked key binding value
        Integer currentValue = settings.getKeyCodeMapping((KeyEvent) entry.getKey());
        // A change is seen when exactly one side is null or the values differ; null with null, or
        // 5 with 5, returns false and leaves everything as it is.
        if ((newValue == null && currentValue != null) || (newValue != null && !newValue.equals(currentValue))) {
            // The label stored under 0 is the fallback, used for a null value or for a code with
            // no label.
            String label = labels.get(0);
            if (newValue instanceof Integer && labels.containsKey(newValue)) {
                label = labels.get(newValue);
            }
            // Change label to reflect selection
            preference.setSummary(label);
            // Store the new binding
            settings.setRemoteButton((KeyEvent) entry.getKey(), (Integer) (newValue != null ? newValue : null));
            return true;
        }
        return false;
    }
}
