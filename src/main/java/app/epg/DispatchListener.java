/*
 * Multi-purpose callback whose behavior depends on the constructor's kind and on the interface it
 * is called through. As a preference-change listener, it first checks the purchase and then
 * switches every movie category in a CategoriesPreferenceFragment between visible and hidden. It
 * rebuilds the affected categories, records the choice in per-source MovieCategoryStore objects
 * and saves those stores to TvSettings. It then writes the browsable flag through the content
 * resolver and updates the hidden count. As a DRM provider it returns its target unchanged, and as
 * a LiveData observer, kind 0 rebuilds a NavigationFragment menu while other kinds refresh a
 * SettingsLiveData.
 */
package app.epg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.contenturi.MovieCategoryContract;
import app.settings2.DeviceUtils;
import app.iptv.model.MovieCategoryStore;
import app.catalog.provider.MovieCategory;
import app.settings.TvSettings;
import se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesManageActivity;
import se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesManageActivity.MovieCategoriesManageFragment.CategoriesPreferenceFragment;
import se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesManageActivity.MovieCategoriesManageFragment.CategoriesPreferenceFragment.Holder;
import se.elvinix.utils.LibUtils;

public final class DispatchListener implements androidx.lifecycle.Observer, Preference.OnPreferenceChangeListener, androidx.media3.exoplayer.drm.DrmSessionManagerProvider {

    public final int kind;
    public final Object target;
    public DispatchListener(int i, Object o) {
        this.kind = i;
        this.target = o;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Holder managerHolder = (Holder) target;
        CategoriesPreferenceFragment manager = managerHolder.fragment;

        androidx.fragment.app.FragmentActivity activity = manager.getActivity();
        int internal = manager.syncInternal;
        // A failed purchase check returns false, which rejects the preference change, so no
        // category is touched.
        if (!DeviceUtils.checkPurchase(activity, internal, LibUtils.getInstance().getNativeIntV(), null)) {
            return false;
        }else {
            // toggle categories
            boolean willBeVisible = manager.hiddenCount != 0;
            ArrayList<Long> categoryIds = manager.categoryIds;
            HashMap<Integer, MovieCategoryStore> map = new HashMap<Integer, MovieCategoryStore>();
            LinkedHashMap<Long, MovieCategory> categoriesById = manager.categoriesById;

            // willBeVisible is true when at least one category is hidden, so one change shows them
            // all; when none are hidden, the same change hides them all.
            for (Long id : categoriesById.keySet()) {
                MovieCategory category = categoriesById.get(id);
                // A null browsable counts as visible because only Boolean.FALSE means hidden. A
                // category is rebuilt with the new flag only when its current state differs from
                // willBeVisible. Overwriting an existing key is not a structural change, so
                // putting during keySet iteration does not throw.
                if ((category != null) && (!Boolean.FALSE.equals(category.browsable) != willBeVisible)) {
                    categoriesById.put(id, new MovieCategory(category.rowId, category.movieCategoryId, category.sourceId, willBeVisible, category.title, category.sortIndex, category.sortOrder, category.contentRating, category.totalItems, category.pageSize));
                }

                if (category != null) {
                    // Every non-null category updates its source's store, even when it already has
                    // the target state; visible is stored as null and hidden as FALSE.
                    MovieCategoryStore store = manager.getOrCreateManager(manager.getActivity(), category.sourceId);
                    CategoriesPreferenceFragment.setCategoryVisibility(store, category.movieCategoryId, willBeVisible ? null : Boolean.FALSE);
                    // The map keys stores by source id, with null for categories without a source,
                    // so each source's store is saved once in the loop below.
                    map.put(category.sourceId != null ? Integer.valueOf(category.sourceId.intValue()) : null, store);
                }
            }

            if (!categoryIds.isEmpty()) {
                // Redraws every category row so the list reflects the new flags; an empty list
                // skips the call.
                manager.getListView().getAdapter().notifyItemRangeChanged(0, categoryIds.size());
            }

            ArrayList<Map.Entry<Integer, MovieCategoryStore>> entryArrayList = new ArrayList<Map.Entry<Integer, MovieCategoryStore>>(map.entrySet());
            for(int m=0; m < entryArrayList.size(); m++) {
                Map.Entry<Integer, MovieCategoryStore> entry = entryArrayList.get(m);
                // A fresh TvSettings is built for each entry, and the store is saved under its
                // source id key.
                TvSettings settings = new TvSettings(manager.getActivity());
                settings.putMovieCategoryStore(entry.getKey(), entry.getValue());
            }

            try {
                ContentResolver contentResolver = manager.getActivity().getContentResolver();
                Uri uriBuilder = MovieCategoryContract.buildMovieCategoryFilterUri(manager.sourceId, Boolean.FALSE, true, manager.filterCategoryId);

                boolean visible = willBeVisible;
                ContentValues contentValues = new ContentValues();
                // Writes 1 into the browsable column when showing and 0 when hiding.
                contentValues.put("browsable", Boolean.TRUE.equals(visible) ? 1 : 0);

                // With a filterCategoryId of 7, the selection becomes "(source_id is not null or
                // (source_id is null and _id = 7))". Without one, the selection is null and the
                // URI alone picks the rows.
                String str = manager.filterCategoryId != null ? "(source_id is not null or (source_id is null and _id = " + manager.filterCategoryId + "))" : null;
                contentResolver.update(uriBuilder, contentValues, str, null);
            } catch (Exception e) {
                int defaultFlags = MovieCategoriesManageActivity.DEFAULT_FLAGS2;
                Log.e("se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesManageActivity", "Error while persisting data", e);
                return false;
            }

            // After showing all, nothing is hidden, so the count is 0. After hiding all, every
            // category counts, so 12 categories give 12.
            int finalCount = willBeVisible ? 0 : categoriesById.size();
            manager.updateHiddenCount(finalCount);
            return true;
        }
    }

    @Override
    public androidx.media3.exoplayer.drm.DrmSessionManager get(androidx.media3.common.MediaItem mediaItem) {
        // Ignores the media item and returns the target, which must be a DrmSessionManager, for
        // every item.
        return (androidx.media3.exoplayer.drm.DrmSessionManager) this.target;
    }

    @Override
    public void onChanged(Object value) {
        Integer mod;
        // In both branches the emitted value must be an Integer or null because it is cast first.
        // Kind 0 passes it to populateMenu, while any other kind ignores it and calls
        // refreshGenresClock.
        switch(this.kind){
            case 0:
                NavigationFragment fragment = (NavigationFragment) this.target;
                mod = (Integer) value;
                fragment.populateMenu(mod);
                break;
            default:
                TvSettings.SettingsLiveData data = (TvSettings.SettingsLiveData) this.target;
                mod = (Integer) value;
                data.refreshGenresClock();
                break;
        }
    }
}
