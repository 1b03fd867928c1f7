/*
 * Enables or disables up to two editor preferences together, following a boolean preference's new
 * value.
 */
package se.quanotec.sparkle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import se.elvinix.tvlibrary.core.ui.editor.SummaryEditPreference;

public final class DualEnableListener implements Preference.OnPreferenceChangeListener {

    public final @Nullable SummaryEditPreference first;
    public final @Nullable SummaryEditPreference second;

    public DualEnableListener(@Nullable SummaryEditPreference first, @Nullable SummaryEditPreference second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Non-Boolean values return false so the change is rejected; Boolean.TRUE.equals gives
        // true only for true, so false disables both.
        if (newValue instanceof Boolean) {
            // Either editor may be null and is then skipped.
            if (first != null)
                first.setEnabled(Boolean.TRUE.equals(newValue));
            if (second != null)
                second.setEnabled(Boolean.TRUE.equals(newValue));
            return true;
        }
        return false;
    }
}
