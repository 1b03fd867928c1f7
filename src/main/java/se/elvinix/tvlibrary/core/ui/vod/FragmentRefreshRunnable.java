/*
 * Runnable that reloads the category fragment's values with loadCategory and only then calls
 * setFieldsEnabled(true), so the fields become editable after the reload rather than before it.
 */
package se.elvinix.tvlibrary.core.ui.vod;

/**
 * Reloads the category preferences and enables the fields again.
 */
public final class FragmentRefreshRunnable implements Runnable {
    public final MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment fragment;

    public FragmentRefreshRunnable(MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.loadCategory();
        fragment.setFieldsEnabled(true);
    }
}
