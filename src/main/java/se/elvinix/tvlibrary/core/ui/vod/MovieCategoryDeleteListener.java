/*
 * Deletes the edited movie category from the store when its delete preference is clicked. It then
 * saves the store through the repository and schedules a refresh of the editor in the background.
 * Editing fields are disabled while the change runs and re-enabled here only on failure. On
 * failure the removed entry is put back and an error message is shown.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.util.Log;

import java.util.Map;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import app.settings2.DeviceUtils;
import se.quanotec.sparkle.R;

public final class MovieCategoryDeleteListener implements Preference.OnPreferenceClickListener
{
    public final MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment editor;
    public MovieCategoryDeleteListener(@NonNull MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // A click for a category that is no longer in the store is not handled and returns false.
        if (editor.store.getMovieCategories().containsKey(editor.category.movieCategoryId)) {
            editor.setFieldsEnabled(false);
            Object removed = null;
            boolean saved = false;
            try {
                removed = editor.store.getMovieCategories().remove(editor.category.movieCategoryId);
                editor.repository.setMovieCategoryOverride(editor.category.sourceId != null ? editor.category.sourceId.intValue() : null, editor.store);
                // saved marks that the repository write succeeded, so a later failure while
                // scheduling the refresh does not put the entry back.
                saved = true;
                MovieCategoriesEditActivity.runInBackground(editor.requireActivity(), new FragmentRefreshRunnable(editor));
            }
            catch (Exception e) {
                // removed stays null if the failure happened before the remove call, and then
                // there is nothing to restore.
                if (!saved && removed != null) {
                    putBack(editor.store.getMovieCategories(), editor.category.movieCategoryId, removed);
                }
                DeviceUtils.showMessage(editor.requireActivity(), editor.getString(R.string.movies_categories_edit_error), null);
                Log.e("se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesEditActivity", "Error while editing movie category", e);
                editor.setFieldsEnabled(true);
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <K, V> void putBack(Map<K, V> map, K key, Object value) {
        // The unchecked cast lets the untyped removed value go back into the typed map under its
        // original key.
        map.put(key, (V) value);
    }
}
