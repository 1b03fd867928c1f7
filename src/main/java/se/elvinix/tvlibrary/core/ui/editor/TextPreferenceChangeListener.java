/*
 * Accepts a non-empty, changed string as the channel title, shows it as the summary of the
 * constructor's text preference, and saves the editor.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.util.Objects;

public final class TextPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final EditTextPreference preference;

    public TextPreferenceChangeListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, EditTextPreference preference) {
        this.editor = editor;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Empty or non-string values return false, so a title can never be cleared and the
        // preference keeps its old value.
        if (!(newValue instanceof String) || TextUtils.isEmpty(newValue.toString()))
            return false;

        if (Objects.equals(editor.title, newValue.toString()))
            return false;

        editor.title = newValue.toString();
        // The summary goes on the stored preference rather than the one passed in, and it is set
        // before saving.
        this.preference.setSummary(newValue.toString());

        editor.saveChanges();
        return true;
    }
}
