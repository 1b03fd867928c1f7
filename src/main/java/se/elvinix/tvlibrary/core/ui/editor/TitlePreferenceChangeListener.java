/*
 * Accepts a non-empty, changed string as the channel's logotype URL, shows it as the summary of
 * the constructor's preference, and saves the editor.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.text.TextUtils;

import androidx.preference.Preference;

import java.util.Objects;

public final class TitlePreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final Preference preference;

    public TitlePreferenceChangeListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, Preference preference) {
        this.editor = editor;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Empty or non-string values return false, so the URL can never be cleared through this
        // listener.
        if (!(newValue instanceof String) || TextUtils.isEmpty(newValue.toString()))
            return false;

        if (Objects.equals(editor.logotypeUrl, newValue.toString()))
            return false;

        editor.logotypeUrl = newValue.toString();
        // Only the constructor's preference gets the summary, not the one passed to this callback.
        this.preference.setSummary(newValue.toString());

        editor.saveChanges();
        return true;
    }
}
