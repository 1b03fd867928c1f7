/*
 * Finishes a category edit on the editor by first reloading the category into its preferences and
 * then re-enabling them, in that order.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import androidx.annotation.NonNull;

public final class RefreshCategoriesRunnable implements Runnable
{
    public final SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editor;
    public RefreshCategoriesRunnable(@NonNull SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editor) {
        this.editor = editor;
    }

    @Override
    public final void run() {
        editor.loadCategory();
        editor.setPreferencesEnabled(true);
    }
}
