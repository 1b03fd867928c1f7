/*
 * Stores a content rating string on the editor, shows the editor's label for it as the summary,
 * and saves; unlike the other text listeners it also accepts clearing the value.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.text.TextUtils;

import androidx.preference.Preference;

import java.util.Objects;

public final class MappedPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor;
    public final Preference preference;

    public MappedPreferenceChangeListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment editor, Preference preference) {
        this.editor = editor;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        String oldValue = editor.contentRating;
        // Non-string and empty input both normalize to null, meaning no rating.
        if (newValue instanceof String && !TextUtils.isEmpty(newValue.toString()))
            editor.contentRating = newValue.toString();
        else
            editor.contentRating = null;
        // The check runs after normalization, so an empty value while no rating is set returns
        // false and leaves the field unchanged.
        if (Objects.equals(oldValue, editor.contentRating))
            return false;
        String mapped = editor.getContentRatingLabel(editor.contentRating);
        this.preference.setSummary(mapped);

        editor.saveChanges();
        return true;
    }
}
