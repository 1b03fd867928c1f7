/*
 * Runnable that finishes creating a custom series category by looking it up by source and name.
 * When the lookup succeeds, it reopens the edit screen for that category and tells listeners on
 * CategoryEditBus. When it fails, it takes the name back out of the custom category store, saves
 * the store and shows an error. In both cases the current activity is finished afterwards.
 */
package app.calrarex;

import android.content.Intent;

import androidx.lifecycle.LiveData;

import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import app.iptv.model.SeriesCategoryStoreHolder;
import se.elvinix.tvlibrary.core.ui.vod.SeriesCategoriesEditActivity;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import se.quanotec.sparkle.R;

public final class SaveCategoryTask implements Runnable {
    public final SeriesCategoriesEditActivity activity;
    public final Integer sourceId;
    public final String categoryName;
    public final SeriesCategoryStoreHolder categoryStore;
    public final TvSettings settings;

    public SaveCategoryTask(SeriesCategoriesEditActivity activity, Integer sourceId, String categoryName,
            SeriesCategoryStoreHolder categoryStore, TvSettings settings) {
        this.activity = activity;
        this.sourceId = sourceId;
        this.categoryName = categoryName;
        this.categoryStore = categoryStore;
        this.settings = settings;
    }

    @Override
    public final void run() {
        SeriesCategory findSeriesCategory = new TvRepository(this.activity).findSeriesCategory(this.sourceId, this.categoryName);
        if (findSeriesCategory != null) {
            Long id = findSeriesCategory.id;
            // The new intent copies the current one, so its extras carry over, with
            // series_category_id added for the category that was found.
            Intent intent = new Intent(this.activity.getIntent());
            intent.putExtra("series_category_id", id);
            this.activity.startActivity(intent);
            androidx.lifecycle.MutableLiveData categoryEvents = SeriesCategoriesEditActivity.CategoryEditBus.getInstance().categoryEvents;
            // postValue delivers later on the main thread. Without an active observer no event is
            // posted, and any leftover value is reset to null, so a later observer receives null
            // rather than an earlier event.
            if (categoryEvents.hasActiveObservers()) {
                categoryEvents.postValue(new SeriesCategoriesEditActivity.CategoryEditBus.CategoryEditEvent(id));
            } else if (categoryEvents.getValue() != null) {
                categoryEvents.postValue(null);
            }
        } else {
            this.categoryStore.getSeriesCategories().remove(this.categoryName);
            // The reduced store is written back for this source, so the failed name is not kept in
            // the settings.
            this.settings.setSeriesCategoryCustom(this.sourceId, this.categoryStore);
            // The message is skipped when the activity is already destroyed, but finish() below
            // still runs.
            if (!this.activity.isDestroyed()) {
                SeriesCategoriesEditActivity seriesCategoriesEditActivity = this.activity;
                DeviceUtils.showMessage(seriesCategoriesEditActivity, seriesCategoriesEditActivity.getString(R.string.series_categories_edit_new_error), null);
            }
        }
        this.activity.finish();
    }
}
