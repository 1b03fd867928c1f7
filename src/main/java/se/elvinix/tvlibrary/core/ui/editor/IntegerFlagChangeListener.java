/*
 * Stores a switch state as the integer flag editor.logotypeInvert, 1 for on and 0 for off, and
 * saves the editor whenever the flag changes.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import androidx.preference.Preference;

import java.util.Objects;

public final class IntegerFlagChangeListener implements Preference.OnPreferenceChangeListener {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;

    public IntegerFlagChangeListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!(newValue instanceof Boolean))
            return false;

        // Compares the mapped integer: switching on while the flag is already 1 returns false with
        // no save, and a null flag never matches.
        if (Objects.equals(editor.logotypeInvert, (Boolean) newValue ? 1 : 0))
            return false;

        editor.logotypeInvert = (Boolean) newValue ? 1 : 0;

        editor.saveChanges();
        return true;
    }
}
