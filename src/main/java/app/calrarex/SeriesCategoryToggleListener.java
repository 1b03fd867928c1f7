/*
 * Preference listener that shows or hides a series category when its switch is flipped. After a
 * purchase check passes, it updates the fragment's hidden count and replaces the category in
 * categoriesById with a copy carrying the new browsable flag. It then writes that flag into the
 * per-source category store saved in TvSettings and into the content provider row, and rebinds the
 * switch's list item. Returning false rejects the change, leaving the switch as it was.
 */
package app.calrarex;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import java.util.LinkedHashMap;

import app.catalog.provider.SeriesCategory;
import app.contenturi.SeriesCategoryContract;
import app.iptv.model.SeriesCategoryStore;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.ui.vod.SeriesCategoriesManageActivity;
import se.elvinix.utils.LibUtils;

public final class SeriesCategoryToggleListener implements Preference.OnPreferenceChangeListener {
    public final SeriesCategoriesManageActivity.ManageFragment.ManagePreferenceFragment owner;
    public final SeriesCategory category;
    public final int position;

    public SeriesCategoryToggleListener(SeriesCategoriesManageActivity.ManageFragment.ManagePreferenceFragment owner, SeriesCategory category, int position) {
        this.owner = owner;
        this.category = category;
        this.position = position;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        SeriesCategoriesManageActivity.ManageFragment.ManagePreferenceFragment manager = this.owner;
        // Acts only when the new value is a Boolean that differs from the switch's current state.
        // A repeated value is ignored and returns false.
        if (newValue instanceof Boolean && !Boolean.valueOf(((SwitchPreference) preference).isChecked()).equals(newValue)) {
            androidx.fragment.app.FragmentActivity activity = manager.requireActivity();
            LinkedHashMap map = manager.categoriesById;
            int syncInternal = manager.syncInternal;
            LibUtils.getInstance().getClass();
            // A failed purchase check returns false, so the switch keeps its old state and nothing
            // is written.
            if (DeviceUtils.checkPurchase(activity, syncInternal, LibUtils.getNativeIntV(), null)) {
                Boolean enabled = (Boolean) newValue;
                // Enabling lowers the hidden count by one and disabling raises it. For example, 3
                // hidden categories with one turned on gives 2.
                manager.updateHiddenCount(enabled.booleanValue() ? manager.hiddenCount - 1 : manager.hiddenCount + 1);
                SeriesCategory current = this.category;
                Long id = current.id;
                String seriesCategoryId = current.seriesCategoryId;
                Long sourceId = current.sourceId;
                String title = current.title;
                Integer sortIndex = current.sortIndex;
                Integer sortOrder = current.sortOrder;
                String contentRating = current.contentRating;
                Integer totalItems = current.totalItems;
                Integer pageSize = current.pageSize;
                // Builds a new instance with every field copied except browsable, which takes the
                // new value, and stores it under the same id.
                map.put(id, new SeriesCategory(id, seriesCategoryId, sourceId, enabled, title, sortIndex, sortOrder, contentRating, totalItems, pageSize));
                SeriesCategory updated = (SeriesCategory) map.get(id);
                if (updated != null) {
                    Boolean browsable = updated.browsable;
                    Long updatedSourceId = updated.sourceId;
                    SeriesCategoryStore store = manager.getCachedCategory(manager.requireActivity(), updatedSourceId);
                    String updatedCategoryId = updated.seriesCategoryId;
                    Boolean falseValue = Boolean.FALSE;
                    // Only false is stored for a hidden category; an enabled one passes null to
                    // setCategoryEnabled instead of true.
                    SeriesCategoriesManageActivity.ManageFragment.ManagePreferenceFragment.setCategoryEnabled(store, updatedCategoryId, !falseValue.equals(browsable) ? null : falseValue);
                    // Saves the store under its source id as an int, or under null when the
                    // category has no source id.
                    new TvSettings(manager.requireActivity()).setSeriesCategoryStore(updatedSourceId != null ? updatedSourceId.intValue() : null, store);
                    ContentResolver contentResolver = manager.requireActivity().getContentResolver();
                    long updatedId = updated.id;
                    Uri uri = ContentUris.withAppendedId(SeriesCategoryContract.seriesCategoryUri, updatedId);
                    ContentValues values = new ContentValues();
                    // The provider row stores the flag as 1 when browsable and 0 otherwise.
                    values.put("browsable", Integer.valueOf(Boolean.TRUE.equals(browsable) ? 1 : 0));
                    contentResolver.update(uri, values, null, null);
                }
                // Rebinds just this preference's row so its displayed state matches the new value.
                this.owner.getListView().getAdapter().notifyItemChanged(this.position);
                return true;
            }
        }
        return false;
    }
}
