/*
 * Deletes the series category being edited, but only when the fragment's store is a
 * SeriesCategoryStoreHolder that still holds the loaded category id. It first builds an EpgSource
 * for each source id from the repository. It strips the id from every series rule that lists it
 * and saves the rules of each source it changed. It then removes the category from the store,
 * persists the store with setSeriesCategoryCustom and queues a DeferredTask in the background.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.util.Log;

import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.settings2.DeviceUtils;
import app.calrarex.DeferredTask;
import app.epg2.EpgSource;
import app.iptv.model.SeriesCategoryStoreHolder;
import se.quanotec.sparkle.R;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

public final class CategoryDeleteClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Fragment whose category, loadedCategory, repository and activity this listener reads and
     * changes.
     */
    public final SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editFragment;

    public CategoryDeleteClickListener(SeriesCategoriesEditActivity.EditFragment.EditPreferenceFragment editFragment) {
        this.editFragment = editFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference p) {
        // Returns false without acting when the store has another type, or the id is already gone,
        // for example after an earlier click deleted it.
        if (editFragment.category instanceof SeriesCategoryStoreHolder && editFragment.category.getSeriesCategories().containsKey(editFragment.loadedCategory.seriesCategoryId)) {
            // Disabled before any work so a second click can't start another delete; only the
            // catch block turns them back on.
            editFragment.setPreferencesEnabled(false);
            try {
                //  Remove the category from the series rules of every source, then remove the category itself
                ArrayList<Integer> sourceIds = editFragment.repository.getSourceIds(false);
                for (final int sourceId : sourceIds) {
                    EpgSource epgSource = ChannelKind.createRecord(editFragment.requireActivity(), new TvSettings(editFragment.requireActivity()), null, sourceId);
                    // A source that can't be built is skipped, and its rules keep the id.
                    if (epgSource == null) {
                        continue;
                    }
                    boolean epgSourceEdited = false;
                    for (String seriesId : epgSource.getSeriesRules().getSeries().keySet()) {
                        app.iptv.model.Series series = epgSource.getSeriesRules().getSeriesById(seriesId);
                        // Series with null categories are left alone. Example: {"a","b"} with
                        // deleted id "b" becomes {"a"}, while {"b"} alone becomes null rather than
                        // an empty array.
                        if (series.getCategories() != null && Arrays.asList(series.getCategories()).contains(editFragment.loadedCategory.seriesCategoryId)) {
                            // The set also drops duplicate entries, and the rebuilt array follows
                            // HashSet order, not the original order.
                            Set<String> categoryValues = new HashSet<String>();
                            Collections.addAll(categoryValues, series.getCategories());
                            categoryValues.remove(editFragment.loadedCategory.seriesCategoryId);
                            app.iptv.model.Series.SeriesBuilder builder = app.iptv.model.Series.toBuilder(series);
                            builder.categories = !categoryValues.isEmpty() ? categoryValues.toArray(new String[0]) : null;
                            series = builder.build();
                            epgSource.getSeriesRules().getSeries().put(seriesId, series);
                            epgSourceEdited = true;
                        }
                    }
                    // Saved at most once per source, and only if at least one series changed.
                    if (epgSourceEdited) {
                        epgSource.saveSeriesRules();
                    }
                }
                editFragment.category.getSeriesCategories().remove(editFragment.loadedCategory.seriesCategoryId);
                editFragment.repository.setSeriesCategoryCustom(editFragment.loadedCategory.sourceId != null ? editFragment.loadedCategory.sourceId.intValue() : null, (SeriesCategoryStoreHolder) editFragment.category);
                SeriesCategoriesEditActivity.runInBackground(editFragment.requireActivity(), new DeferredTask(0, this));
                return true;
            } catch (Exception e) {
                DeviceUtils.showMessage(editFragment.requireActivity(), editFragment.getString(R.string.series_categories_edit_error), null);
                Log.e("se.elvinix.tvlibrary.core.ui.vod.SeriesCategoriesEditActivity", "Error while deleting category", e);
                editFragment.setPreferencesEnabled(true);
                return true;
            }
        }
        return false;
    }
}
