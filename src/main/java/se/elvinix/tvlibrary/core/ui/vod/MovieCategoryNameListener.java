/*
 * Checks an edited category name before the preference stores it. Only a non-empty string that
 * differs from fragment.originalName is accepted; it then becomes the new originalName and the
 * preference summary, and the category is saved through the fragment's static saveCategory.
 * Returning false for anything else leaves the stored preference value unchanged.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.util.Objects;

public final class MovieCategoryNameListener implements Preference.OnPreferenceChangeListener {
    public final MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment fragment;
    public final EditTextPreference namePreference;

    public MovieCategoryNameListener(
            MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment fragment,
            EditTextPreference namePreference) {
        this.fragment = fragment;
        this.namePreference = namePreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue instanceof String) {
            if (!TextUtils.isEmpty(newValue.toString())) {
                if (!Objects.equals(fragment.originalName, newValue.toString())) {

                    // The new name is recorded first, so a later change back to this same value
                    // fails the equality check and returns false.
                    fragment.originalName = newValue.toString();
                    namePreference.setSummary(newValue.toString());

                    MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment.saveCategory(
                            fragment);

                    return true;
                }
            }
        }
        return false;
    }
}
