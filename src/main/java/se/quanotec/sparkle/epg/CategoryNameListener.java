/*
 * Renames the edited category when its text preference changes, updates the summary and saves the
 * category. Invalid input or an unchanged name is rejected.
 */
package se.quanotec.sparkle.epg;

import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.util.Objects;

public final class CategoryNameListener implements Preference.OnPreferenceChangeListener
{
    public final CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences category;
    public final EditTextPreference preference;

    public CategoryNameListener(CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences category, EditTextPreference preference)
    {
        this.category = category;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue)
    {
        CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences category = this.category;
        // Three checks must all pass: the value is a String, it is non-empty and it differs from
        // the current name. Otherwise returning false leaves both the preference and the category
        // unchanged.
        if (newValue instanceof String && !TextUtils.isEmpty(newValue.toString()) && !Objects.equals(category.name, newValue.toString()))
        {
            // The name is assigned before saveCategory so that the save writes the new name.
            category.name = newValue.toString();
            this.preference.setSummary(category.name);
            CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences.saveCategory(category);
            return true;
        }
        return false;
    }
}
