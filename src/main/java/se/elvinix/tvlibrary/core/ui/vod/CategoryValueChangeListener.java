/*
 * Same flow as the name listener but for categoryRating: a non-empty, changed string is stored,
 * the summary becomes getRatingTitle of the new value, and the fragment's changes are saved.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.text.TextUtils;

import androidx.preference.Preference;

import java.util.Objects;

public final class CategoryValueChangeListener implements Preference.OnPreferenceChangeListener {
    public final SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editFragment;
    public final Preference preference;

    public CategoryValueChangeListener(SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editFragment, Preference preference) {
        this.editFragment = editFragment;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceChange(Preference p, Object newValue) {
        // Null, non-string, empty or unchanged values return false, so the preference is not
        // updated and nothing is saved.
        if (newValue instanceof String && !TextUtils.isEmpty(newValue.toString())) {
            if (!Objects.equals(editFragment.categoryRating, newValue.toString())) {
                editFragment.categoryRating = newValue.toString();
                preference.setSummary(editFragment.getRatingTitle(editFragment.categoryRating));
                SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment.saveChanges(editFragment);
                return true;
            }
        }
        return false;
    }
}
