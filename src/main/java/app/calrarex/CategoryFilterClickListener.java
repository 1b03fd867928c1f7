/*
 * Click handler that flips one series' membership in a single fixed category, looked up by its id,
 * and then publishes the changed series to SeriesDetailsActivity's shared live-data holder.
 */
package app.calrarex;

import android.view.View;

import java.util.Arrays;

import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.ui.vod.SeriesDetailsActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesHeaderFragment;

public final class CategoryFilterClickListener implements View.OnClickListener {
    public final SeriesHeaderFragment fragment;
    public final Series series;

    public CategoryFilterClickListener(SeriesHeaderFragment fragment, Series series) {
        this.fragment = fragment;
        this.series = series;
    }

    @Override
    public final void onClick(View view) {
        androidx.fragment.app.Fragment fragment = this.fragment;
        // Looks up the fixed category. If the repository returns null, the click does nothing.
        SeriesCategory category = new TvRepository(fragment.requireActivity()).findSeriesCategory(null, "c8e546d2-ef25-4e14-baef-0872f79fc03c");
        if (category != null) {
            androidx.fragment.app.FragmentActivity activity = fragment.requireActivity();
            Series series = this.series;
            String[] categories = series.categories;
            // The flag is true when the series has no category array or the array lacks the fixed
            // id, and false when the id is already present. updateSeriesFavorite receives it to
            // choose the direction of the change.
            Series updatedSeries = ContentHelper.updateSeriesFavorite(activity, series, category, categories == null || !Arrays.asList(categories).contains("c8e546d2-ef25-4e14-baef-0872f79fc03c"));
            if (updatedSeries != null) {
                // Publishes the series only when updateSeriesFavorite returns one, so a null
                // result leaves the holder's current series in place.
                SeriesDetailsActivity.SeriesLiveDataHolder.getInstance().setSeries(updatedSeries);
            }
        }
    }
}
