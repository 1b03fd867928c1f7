package se.elvinix.tvlibrary.core.ui.editor;

import androidx.preference.Preference;

import java.util.Objects;

/**
 * Stores a switch value in editor.timeshiftDisabled. Non-Boolean or unchanged values return false and do
 * not mark the editor changed.
 */
public final class BooleanPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;

    public BooleanPreferenceChangeListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!(newValue instanceof Boolean))
            return false;

        if (Objects.equals(editor.timeshiftDisabled, (Boolean) newValue))
            return false;

        editor.timeshiftDisabled = (Boolean) newValue;

        editor.saveChanges();
        return true;
    }
}
