package se.elvinix.tvlibrary.core.ui.editor;

import android.text.TextUtils;

import androidx.preference.Preference;

import java.util.Objects;

public final class MappedPreferenceChangeListener implements Preference.c_2 {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final Preference preference;

    public MappedPreferenceChangeListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, Preference preference) {
        this.editor = editor;
        this.preference = preference;
    }

    /**
     * Unlike the other text listeners, an empty or non-string value is accepted and clears
     * modifier to null, so the field can be reset. Going from null to empty counts as unchanged.
     * The summary shows mapModifier's result, not the raw text.
     */
    @Override
    public final boolean a(Preference preference, Object newValue) {
        String oldValue = editor.modifier;
        if (newValue instanceof String && !TextUtils.isEmpty(newValue.toString()))
            editor.modifier = newValue.toString();
        else
            editor.modifier = null;
        if (Objects.equals(oldValue, editor.modifier))
            return false;
        String mapped = editor.mapModifier(editor.modifier);
        this.preference.M(mapped);

        editor.markChanged();
        return true;
    }
}
