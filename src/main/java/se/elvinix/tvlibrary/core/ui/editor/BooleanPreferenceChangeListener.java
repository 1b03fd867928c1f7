package se.elvinix.tvlibrary.core.ui.editor;

import androidx.preference.Preference;

import java.util.Objects;

/**
 * Stores a switch value in editor.favorite. Non-Boolean or unchanged values return false and do
 * not mark the editor changed.
 */
public final class BooleanPreferenceChangeListener implements Preference.c_2 {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;

    public BooleanPreferenceChangeListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor) {
        this.editor = editor;
    }

    @Override
    public final boolean a(Preference preference, Object newValue) {
        if (!(newValue instanceof Boolean))
            return false;

        if (Objects.equals(editor.favorite, (Boolean) newValue))
            return false;

        editor.favorite = (Boolean) newValue;

        editor.markChanged();
        return true;
    }
}
