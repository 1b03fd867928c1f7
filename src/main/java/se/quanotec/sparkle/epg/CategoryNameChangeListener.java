package se.quanotec.sparkle.epg;

import android.text.TextUtils;

import androidx.preference.Preference;

import java.util.Objects;

/**
 * Change listener for the category name preference. It only accepts non-empty
 * strings that differ from the current name.
 */
public final class CategoryNameChangeListener implements Preference.OnPreferenceChangeListener {
  public final CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences editor;
  public final Preference preference;

  public CategoryNameChangeListener(CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences editor, Preference preference) {
    this.editor = editor;
    this.preference = preference;
  }
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    boolean result = false;

    // Null, non-String and empty values are rejected; returning false keeps the stored preference
    // value unchanged.
    if (newValue instanceof String && !TextUtils.isEmpty(newValue.toString())) {
      // Note that the new value is always a String
      final String newString = newValue.toString();
      // Setting the same name again also returns false, so the title and summary are not rebuilt.
      if (!Objects.equals(editor.rating, newString)) {
        editor.rating = newString;
        String title = editor.getRatingLabel(editor.rating);
        this.preference.setSummary(title);
        CategoryEditActivity.CategoryEditFragment.CategoryEditPreferences.saveCategory(editor);

        result = true;
      }
    }

    return result;
  }
}
