/*
 * Closes a category edit screen after a new category was saved, in one of two modes that follow
 * the same steps. Mode 0 handles channel categories on CategoryEditActivity with a
 * TagRegistryImpl, and any other mode handles movie categories on MovieCategoriesEditActivity with
 * a MovieCategoryStoreHolder. The category is looked up by id and key through a new TvRepository.
 * If it is found, the activity's own intent is relaunched with the found row id and a selection
 * event is published. If it is not found, the key is dropped from the entry, the entry is stored
 * through TvSettings and an error message is shown. The activity finishes in both cases.
 */
package app.epg.ui;

import android.content.Intent;

import androidx.lifecycle.LiveData;

import app.catalog.provider.ChannelEntry;
import app.catalog.provider.MovieCategory;
import app.catalog.provider.TvRepository;
import app.iptv.model.MovieCategoryStoreHolder;
import app.iptv.model.TagRegistryImpl;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;

import se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesEditActivity;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.epg.CategoryEditActivity;

public final class CategoryEditFinisher implements Runnable {
    /**
     * 0 selects the channel-category branch, and every other value selects the movie-category
     * branch.
     */
    public final int mode;
    public final BaseActivity activity;
    public final Integer categoryId;
    public final String categoryKey;
    /**
     * Held as Object and cast by mode: TagRegistryImpl for mode 0 and MovieCategoryStoreHolder
     * otherwise. A mismatched type fails with a ClassCastException in run.
     */
    public final Object entry;
    public final TvSettings presenter;

    public CategoryEditFinisher(BaseActivity baseActivity, Integer num, String str, Object obj, TvSettings tvSettings, int i) {
        this.mode = i;
        this.activity = baseActivity;
        this.categoryId = num;
        this.categoryKey = str;
        this.entry = obj;
        this.presenter = tvSettings;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        TvSettings tvSettings = this.presenter;
        Object obj = this.entry;
        String str = this.categoryKey;
        Integer num = this.categoryId;
        BaseActivity baseActivity = this.activity;
        switch(this.mode) {
            case 0:
                CategoryEditActivity categoryEditActivity = (CategoryEditActivity) baseActivity;
                TagRegistryImpl tagRegistryImpl = (TagRegistryImpl) obj;
                int i2 = CategoryEditActivity.DEFAULT_VALUE;
                // Looks the category up by its id and key. A null result means the saved category
                // could not be found, which leads to the cleanup branch.
                ChannelEntry channelEntry = new TvRepository(categoryEditActivity).findChannel(num, str);
                if(channelEntry != null) {
                    Long l = channelEntry.id;
                    // Copying the current intent keeps its extras and adds CATEGORY_ID, so the
                    // relaunched screen opens on the found row.
                    Intent intent = new Intent(categoryEditActivity.getIntent());
                    intent.putExtra("CATEGORY_ID", l);
                    categoryEditActivity.startActivity(intent);
                    androidx.lifecycle.MutableLiveData liveData = CategoryEditActivity.CategoryEditEvents.getInstance().events;
                    // The event is posted only while an observer is active. Otherwise any earlier
                    // value is cleared, so an observer that subscribes later does not receive an
                    // old event as the latest value.
                    if(liveData.hasActiveObservers()) {
                        liveData.setValue(new CategoryEditActivity.CategoryEditEvents.CategoryEditEvent(l));
                    } else if(liveData.getValue() != null) {
                        liveData.setValue(null);
                    }
                } else {
                    // Removes the key from the entry's tags and writes the reduced entry back
                    // under the category id through TvSettings.
                    tagRegistryImpl.getTags().remove(str);
                    tvSettings.setCategoryCustom(num, tagRegistryImpl);
                    // Showing the message needs a live activity, so it is skipped once the
                    // activity is destroyed.
                    if(!categoryEditActivity.isDestroyed()) {
                        DeviceUtils.showMessage(categoryEditActivity, categoryEditActivity.getString(R.string.category_edit_new_error), null);
                    }
                }
                // Finish runs on both paths; on success it runs after startActivity, so the
                // relaunched copy replaces this screen.
                categoryEditActivity.finish();
                return;
            default:
                MovieCategoriesEditActivity movieCategoriesEditActivity = (MovieCategoriesEditActivity) baseActivity;
                MovieCategoryStoreHolder movieCategoryStoreHolder = (MovieCategoryStoreHolder) obj;
                int i3 = MovieCategoriesEditActivity.DEFAULT_INDEX;
                // Same flow as mode 0, but it uses the movie-category lookup, the
                // movie_category_id extra and the movie selection LiveData.
                MovieCategory movieCategory = new TvRepository(movieCategoriesEditActivity).findChannelCategory(num, str);
                if(movieCategory != null) {
                    Long l2 = movieCategory.rowId;
                    Intent intent2 = new Intent(movieCategoriesEditActivity.getIntent());
                    intent2.putExtra("movie_category_id", l2);
                    movieCategoriesEditActivity.startActivity(intent2);
                    androidx.lifecycle.MutableLiveData liveData2 = MovieCategoriesEditActivity.CategorySelectionHolder.getInstance().categoryLiveData;
                    if(liveData2.hasActiveObservers()) {
                        liveData2.setValue(new MovieCategoriesEditActivity.CategorySelectionHolder.CategorySelection(l2));
                    } else if(liveData2.getValue() != null) {
                        liveData2.setValue(null);
                    }
                } else {
                    movieCategoryStoreHolder.getMovieCategories().remove(str);
                    tvSettings.setMovieCategoryCustom(num, movieCategoryStoreHolder);
                    if(!movieCategoriesEditActivity.isDestroyed()) {
                        DeviceUtils.showMessage(movieCategoriesEditActivity, movieCategoriesEditActivity.getString(R.string.movies_categories_edit_new_error), null);
                    }
                }
                movieCategoriesEditActivity.finish();
                return;
        }
    }
}
