/*
 * Handles an accepted PIN for a series category by making that category and its list position the
 * fragment's current selection.
 */
package app.calrarex;

import app.ui.PinDialogFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

public final class CategorySelectCallback implements PinDialogFragment.PinResultListener
{
    public final SeriesFragment.CategoriesAdapter holder;
    public final Long categoryId;
    public final int position;

    public CategorySelectCallback(
            SeriesFragment.CategoriesAdapter holder,
            Long categoryId,
            int position
    )
    {
        this.holder = holder;
        this.categoryId = categoryId;
        this.position = position;
    }

    @Override
    public final void onPinAccepted()
    {
        SeriesFragment fragment = holder.fragment;
        // With no adapter attached the PIN result is dropped, so the selected id and position
        // never change separately.
        if (fragment.categoriesView.getAdapter() != null)
        {
            fragment.selectedCategoryId = categoryId;
            fragment.selectedCategoryPosition = position;
            fragment.categoriesView.getAdapter().p(position);
        }
    }
}
