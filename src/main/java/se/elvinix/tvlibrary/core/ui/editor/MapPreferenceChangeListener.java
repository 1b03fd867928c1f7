/*
 * Stores a Long shift value for the channel in editor.epgShiftTime, shows that value's label from
 * the entries map as the summary, and saves the editor.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import androidx.preference.Preference;

import java.util.LinkedHashMap;
import java.util.Objects;

public final class MapPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final Preference preference;
    public final LinkedHashMap entries;

    public MapPreferenceChangeListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, Preference preference, LinkedHashMap entries) {
        this.editor = editor;
        this.preference = preference;
        this.entries = entries;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!(newValue instanceof Long))
            return false;

        if (Objects.equals(editor.epgShiftTime, (Long) newValue))
            return false;

        editor.epgShiftTime = (Long) newValue;
        // The label comes from the constructor's map and is set on the constructor's preference; a
        // value missing from the map sets a null summary.
        this.preference.setSummary((CharSequence) entries.get(editor.epgShiftTime));

        editor.saveChanges();
        return true;
    }
}
