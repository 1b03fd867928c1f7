/*
 * Deletes the edited movie category everywhere. For each source it strips the category id from
 * every movie that lists it and saves that source's program details. It then removes the category
 * from the store, saves the store as custom categories and schedules a UI action. It acts only
 * when the store is a MovieCategoryStoreHolder that still contains the category. Fields stay
 * disabled for the whole run and are re-enabled here only on failure.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.settings2.DeviceUtils;
import app.epg2.EpgSource;
import app.media.UiActionRunnable;
import app.iptv.model.Movie;
import app.iptv.model.MovieCategoryStore;
import app.iptv.model.MovieCategoryStoreHolder;
import se.quanotec.sparkle.R;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

public final class MovieCategoryRemoveFromAllListener implements Preference.OnPreferenceClickListener
{
    public final MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment editor;
    public MovieCategoryRemoveFromAllListener(@NonNull MovieCategoriesEditActivity.CategoriesFragment.CategoryPreferenceFragment editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        MovieCategoryStore store = editor.store;
        if (store instanceof MovieCategoryStoreHolder && store.getMovieCategories().containsKey(editor.category.movieCategoryId)) {
            editor.setFieldsEnabled(false);
            try {
                // Remove the category from every movie of every source before deleting it
                for (int sourceId : editor.repository.getSourceIds(false)) {
                    // isDirty limits saving to sources in which at least one movie changed.
                    boolean isDirty = false;
                    EpgSource source = ChannelKind.createRecord(editor.requireActivity(), new TvSettings(editor.requireActivity()), null, sourceId);
                    // Sources for which createRecord returns null are skipped without error.
                    if (source == null) {
                        continue;
                    }

                    Set<String> programIds = source.getProgramDetails().getMovies().keySet();
                    for (String programId : programIds) {
                        Movie movie = source.getProgramDetails().getMovie(programId);
                        // A movie without categories is left alone.
                        if (movie.getCategories() != null && Arrays.asList(movie.getCategories()).contains(editor.category.movieCategoryId)) {
                            // The set drops the removed id and any duplicate ids, and does not
                            // keep the original order. Example: {"a","b","a"} minus "a" gives
                            // {"b"}, while {"a"} minus "a" gives an empty set, stored as null
                            // categories.
                            Set<String> categorySet = new HashSet<>();
                            Collections.addAll(categorySet, movie.getCategories());
                            categorySet.remove(editor.category.movieCategoryId);

                            final Movie.Builder builder = Movie.toBuilder(movie);
                            builder.categories = !categorySet.isEmpty() ? categorySet.toArray(new String[0]) : null;
                            movie = builder.build();
                            // The rebuilt copy replaces the old entry under the same program id.
                            source.getProgramDetails().getMovies().put(programId, movie);

                            isDirty = true;
                        }
                    }
                    if (isDirty) {
                        source.saveProgramDetails();
                    }
                }
                // The category leaves the store only after every source has been processed. A
                // failure before this point leaves already saved sources changed and the category
                // still present.
                editor.store.getMovieCategories().remove(editor.category.movieCategoryId);
                editor.repository.setMovieCategoryCustom(editor.category.sourceId != null ? editor.category.sourceId.intValue() : null, (MovieCategoryStoreHolder) editor.store);
                MovieCategoriesEditActivity.runInBackground(editor.requireActivity(), new UiActionRunnable(3, this));
            }
            catch (Exception e) {
                DeviceUtils.showMessage(editor.requireActivity(), editor.getString(R.string.movies_categories_edit_error), null);
                Log.e("se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesEditActivity", "Error while deleting category", e);
                editor.setFieldsEnabled(true);
            }
            return true;
        }
        return false;
    }
}
