/*
 * Handles a click that deletes the edited category's tag from the tag registry, stores the
 * registry as the category override for the entry's source, and starts a category sync that then
 * runs the editor's reload runnable. Preferences stay disabled while this runs. On an exception
 * the removed tag is put back, an error message is shown and the preferences are enabled again.
 */
package se.quanotec.sparkle.epg;

import android.util.Log;

import androidx.preference.Preference;

import app.iptv.model.Tag;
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

    // Acts only while the registry still holds the category id; otherwise the click returns false
    // and nothing changes.
    if (editor.tagRegistry.getTags().containsKey(editor.channelEntry.categoryId)) {
      editor.setPreferencesEnabled(false);
      Tag removed = null;
      try {
        removed = editor.tagRegistry.getTags().remove(editor.channelEntry.categoryId);

        Long id = editor.channelEntry.sourceId;
        // A null source id is passed on as a null Integer, and a Long id is narrowed with
        // intValue.
        editor.tvSettings.setCategoryOverride(id != null ? Integer.valueOf(id.intValue()) : null, editor.tagRegistry);

        // Refresh the categories, then run the given action
        CategoryEditActivity.startCategoriesSync(editor.requireActivity(), editor.syncInternal, editor.reloadRunnable);

        result = true;
      } catch (Exception e) {
        // The tag goes back, so a retried click finds it again.
        if (removed != null) {
          editor.tagRegistry.getTags().put(editor.channelEntry.categoryId, removed);
        }
        DeviceUtils.showMessage(editor.requireActivity(), editor.getString(R.string.category_edit_error), null);
        Log.e("se.quanotec.sparkle.epg.CategoryEditActivity", "Error while editing category", e);
        editor.setPreferencesEnabled(true);
        // A failed delete still reports the click as handled.
        result = true;
      }
    }

    return result;
  }
}
