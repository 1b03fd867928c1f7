/*
 * Accepts a new non-empty rating string for the edited category. It stores the string on the
 * editor, refreshes this preference's summary from the editor's label and saves the category.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import java.util.Objects;

public final class MovieCategoryNameListener2 implements Preference.OnPreferenceChangeListener
{
    public final MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment editor;
    public final Preference preference;
    public MovieCategoryNameListener2(@NonNull MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment editor, @NonNull  Preference preference) {
        this.editor = editor;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object o) {
        // Example: with editor.originalRating "A", a new value "A" returns false, as do an empty
        // string and non-string values. Returning false tells the preference framework not to
        // store the value.
        if (o instanceof String && !TextUtils.isEmpty(o.toString()) && !Objects.equals(editor.originalRating, o.toString())) {
            editor.originalRating = o.toString();
            this.preference.setSummary(editor.getRatingLabel(editor.originalRating));
            MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment.saveCategory(editor);
            return true;
        }
        return false;
    }
}
