/*
 * Removes the loaded category id from the fragment's store, saves the store with setSeriesCategory
 * and refreshes the category list in the background with RefreshCategoriesRunnable. Unlike the
 * delete listener it leaves every source's series rules untouched and accepts any store type.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.util.Log;

import androidx.preference.Preference;

import app.settings2.DeviceUtils;
import se.quanotec.sparkle.R;

public final class CategoryRemoveClickListener implements Preference.OnPreferenceClickListener {
    public final SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editFragment;

    public CategoryRemoveClickListener(SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editFragment) {
        this.editFragment = editFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference p) {
        // When the id is already gone from the store nothing happens and false is returned.
        if (editFragment.category.getSeriesCategories().containsKey(editFragment.loadedCategory.seriesCategoryId)) {
            // Kept disabled through the save; they are re-enabled here only on failure.
            editFragment.setPreferencesEnabled(false);
            try {
                editFragment.category.getSeriesCategories().remove(editFragment.loadedCategory.seriesCategoryId);
                editFragment.repository.setSeriesCategory(editFragment.loadedCategory.sourceId != null ? editFragment.loadedCategory.sourceId.intValue() : null, editFragment.category);
                SeriesCategoriesEditActivity.runInBackground(editFragment.requireActivity(), new RefreshCategoriesRunnable(editFragment));
                return true;
            } catch (Exception e) {
                DeviceUtils.showMessage(editFragment.requireActivity(), editFragment.getString(R.string.series_categories_edit_error), null);
                Log.e("se.elvinix.tvlibrary.core.ui.vod.SeriesCategoriesEditActivity", "Error while editing series category", e);
                editFragment.setPreferencesEnabled(true);
                return true;
            }
        }
        return false;
    }
}
