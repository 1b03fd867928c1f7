/*
 * Accepts a new category name when it is a non-empty string that differs from the fragment's
 * categoryName, then stores it, shows it as the summary and saves the fragment's changes.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.util.Objects;

public final class CategoryNameChangeListener implements Preference.OnPreferenceChangeListener {
    public final SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editFragment;
    public final EditTextPreference preference;

    public CategoryNameChangeListener(SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editFragment, EditTextPreference preference) {
        this.editFragment = editFragment;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(Preference p, Object newValue) {
        // Null, non-string, empty or unchanged input returns false, so the preference keeps its
        // old value and nothing is saved.
        if (newValue instanceof String && !TextUtils.isEmpty(newValue.toString())) {
            if (!Objects.equals(editFragment.categoryName, newValue.toString())) {
                editFragment.categoryName = newValue.toString();
                preference.setSummary(editFragment.categoryName);
                SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment.saveChanges(editFragment);
                return true;
            }
        }
        return false;
    }
}
