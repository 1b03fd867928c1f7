/*
 * After a PIN is accepted, opens the series category edit screen for the chosen category, passing
 * the fragment's sync setting.
 */
package app.calrarex;

import android.content.Intent;

import app.ui.PinDialogFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesCategoriesEditActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

public final class SeriesCategoryClickCallback implements PinDialogFragment.PinResultListener
{
    public final SeriesFragment.CategoriesAdapter holder;
    public final Long categoryId;

    public SeriesCategoryClickCallback(
            SeriesFragment.CategoriesAdapter holder,
            Long categoryId
    )
    {
        this.holder = holder;
        this.categoryId = categoryId;
    }

    @Override
    public final void onPinAccepted()
    {
        SeriesFragment fragment = holder.fragment;
        Intent intent = new Intent(fragment.M0(), SeriesCategoriesEditActivity.class);
        intent.putExtra("sync_internal", fragment.syncInternal);
        // A Long argument selects the Serializable overload of putExtra, so a null categoryId is
        // stored as a null extra rather than failing on unboxing.
        intent.putExtra("series_category_id", categoryId);
        fragment.A1(intent);
    }
}
