/*
 * Reacts to a category's switch being toggled on the category management screen. A change is
 * applied only when the value is a Boolean, differs from the switch's current state and
 * DeviceUtils.checkPurchase allows it. It then updates the hidden count, the fragment's category
 * map, the category store saved through TvSettings and the content provider row, and redraws the
 * list row. Returning true lets the preference take the new state; false rejects it.
 */
package app.calrarex;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import java.util.LinkedHashMap;

import app.catalog.provider.MovieCategory;
import app.contenturi.MovieCategoryContract;
import app.iptv.model.MovieCategoryStore;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesManageActivity.MovieCategoriesManageFragment.CategoriesPreferenceFragment;
import se.elvinix.utils.LibUtils;

public final class MovieCategoryChangeListener implements Preference.OnPreferenceChangeListener
{
    public final CategoriesPreferenceFragment holder;
    public final MovieCategory category;
    public final int position;

    public MovieCategoryChangeListener(
            CategoriesPreferenceFragment holder,
            MovieCategory category,
            int position
    )
    {
        this.holder = holder;
        this.category = category;
        this.position = position;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        boolean result = false;
        CategoriesPreferenceFragment fragment = holder;
        if (newValue instanceof Boolean)
        {
            if (!Boolean.valueOf(((SwitchPreference) preference).isChecked()).equals(newValue))
            {
                FragmentActivity activity = fragment.requireActivity();
                LinkedHashMap categoriesById = fragment.categoriesById;
                int syncInternal = fragment.syncInternal;
                LibUtils.getInstance().getClass();
                if (DeviceUtils.checkPurchase(activity, syncInternal, LibUtils.getPurchaseLevel(), null))
                {
                    Boolean isHidden = (Boolean) newValue;
                    // Turning the switch on lowers hiddenCount by one and turning it off raises
                    // it. With 5 hidden, checking a switch gives 4.
                    fragment.updateHiddenCount(isHidden ? fragment.hiddenCount - 1 : fragment.hiddenCount + 1);
                    Long rowId = category.rowId;
                    // The map entry is replaced with a copy that carries the new switch value and
                    // every other field of the original category.
                    categoriesById.put(rowId, new MovieCategory(rowId, category.movieCategoryId, category.sourceId,
                            isHidden, category.title, category.sortIndex, category.sortOrder, category.contentRating,
                            category.totalItems, category.pageSize));
                    // The copy is read back, so browsable below comes from the new entry rather
                    // than from the category field held by this listener.
                    MovieCategory movieCategory = (MovieCategory) categoriesById.get(rowId);
                    if (movieCategory != null) {
                        Boolean browsable = movieCategory.browsable;
                        MovieCategoryStore store = fragment.getOrCreateManager(
                                fragment.requireActivity(), movieCategory.sourceId);
                        // The store gets false only when browsable is FALSE and null otherwise.
                        // The provider column below gets 1 only for TRUE, and 0 for both FALSE and
                        // null.
                        CategoriesPreferenceFragment.setCategoryVisibility(store, movieCategory.movieCategoryId, Boolean.FALSE.equals(browsable) ? false : null);
                        // The store is saved under the source id as an int, or under null when the
                        // category has no source.
                        new TvSettings(fragment.requireActivity()).setMovieCategoryStore(movieCategory.sourceId != null ? movieCategory.sourceId.intValue() : null, store);
                        ContentResolver resolver = fragment.requireActivity().getContentResolver();
                        Uri uri = ContentUris.withAppendedId(
                                MovieCategoryContract.movieCategoryUri, movieCategory.rowId);
                        ContentValues values = new ContentValues();
                        values.put("browsable", Boolean.TRUE.equals(browsable) ? 1 : 0);
                        resolver.update(uri, values, null, null);
                    }
                    // Only this row is redrawn, so position must still match the row that created
                    // the listener.
                    fragment.getListView().getAdapter().notifyItemChanged(position);

                    result = true;
                }
            }
        }

        return result;
    }
}
