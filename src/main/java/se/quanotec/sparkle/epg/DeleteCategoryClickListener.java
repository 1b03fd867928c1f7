package se.quanotec.sparkle.epg;

import android.util.Log;

import androidx.preference.Preference;

import app.settings2.DeviceUtils;

import se.quanotec.sparkle.R;

/**
 * Delete the category from the tags registry used for this category edit fragment.
 */
public final class DeleteCategoryClickListener implements Preference.OnPreferenceClickListener {
  public final CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences editor;

  public DeleteCategoryClickListener(CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences editor) {
    this.editor = editor;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    boolean result = false;

    // When the registry has no entry under the category's name, nothing changes and false is
    // returned.
    if (editor.tags.getTags().containsKey(editor.category.name)) {
      editor.setBusy(false);
      try {
        editor.tags.getTags().remove(editor.category.name);

        Long id = editor.category.id;
        // A null id is passed on as null; a Long id is narrowed with intValue, so values outside
        // int range wrap.
        editor.settings.setCategoryOverride(id != null ? Integer.valueOf(id.intValue()) : null, editor.tags);

        // Refresh the categories, then run the given action
        CategoryEditActivity.refreshCategories(editor.M0(), editor.screen, editor.onDeleted);

        result = true;
      } catch (Exception e) {
        DeviceUtils.showMessage(editor.M0(), editor.S0(R.string.category_edit_error), null);
        Log.e("se.quanotec.sparkle.epg.CategoryEditActivity", "Error while editing category", e);
        editor.setBusy(true);
        result = true;
      }
    }

    return result;
  }
}
