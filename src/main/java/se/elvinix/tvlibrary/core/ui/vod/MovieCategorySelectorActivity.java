/*
 * Lets the user pick a category for one movie and hands the choice back to the caller. The
 * activity passes movie_id and result_action to the settings fragment, which forwards them to each
 * preference fragment it starts. That fragment loads the movie, lists the categories of its source
 * that have an entry in either of two MovieCategoryStore objects from TvSettings, and finishes the
 * activity when a row is clicked. The result intent carries the result_action as its action, the
 * category's content uri and the movie id.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;

import app.catalog.provider.MovieCategory;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.TvRepository;
import app.contenturi.MovieCategoryContract;
import app.iptv.model.MovieCategoryStore;
import se.quanotec.sparkle.R;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.settings2.SettingsStore;

public class MovieCategorySelectorActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing movie_id becomes 0; result_action may be null, in which case a click finishes
        // without setting a result.
        long movieId = getIntent().getLongExtra("movie_id", 0L);
        String resultAction = getIntent().getStringExtra("result_action");
        setContentView(R.layout.movie_category_selector);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MovieCategorySelectorFragment fragment = new MovieCategorySelectorFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("movie_id", movieId);
        arguments.putString("result_action", resultAction);
        fragment.setArguments(arguments);
        // Installs a fresh fragment on every onCreate, recreation included.
        transaction.replace(R.id.movie_category_select, fragment, null);
        transaction.commit();
    }

    public static class MovieCategorySelectorFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {

        @Override
        public final void onPreferenceStartInitialScreen() {
            CategoryPreferenceFragment fragment = new CategoryPreferenceFragment();
            bindFragmentArguments(fragment, null);
            startPreferenceFragment(fragment);
        }

        /**
         * Passes the resource id, the root key and both intent values to each preference fragment.
         */
        public final void bindFragmentArguments(CategoryPreferenceFragment fragment, String rootKey) {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.movie_category_selector);
            args.putString("root", rootKey);
            args.putLong("movie_id", requireArguments().getLong("movie_id", 0L));
            args.putString("result_action", requireArguments().getString("result_action"));
            fragment.setArguments(args);
        }

        @Override
        public final boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screen) {
            CategoryPreferenceFragment fragment = new CategoryPreferenceFragment();
            fragment.setTargetFragment(caller, 0);
            bindFragmentArguments(fragment, screen.getKey());
            startPreferenceFragment(fragment);
            return true;
        }

        public static class CategoryPreferenceFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                String root = requireArguments().getString("root", null);
                int prefResId = requireArguments().getInt("preferenceResource");
                long movieId = requireArguments().getLong("movie_id", 0L);
                String resultAction = requireArguments().getString("result_action");
                Context context = requireActivity();

                // No root inflates the whole resource; a root key replaces the screen with that
                // subtree.
                if (root == null) {
                    addPreferencesFromResource(prefResId);
                } else {
                    setPreferencesFromResource(prefResId, root);
                }

                TvRepository repository = new TvRepository(context);
                MovieRecord movie = repository.getMovie(movieId);
                // An unknown movie leaves only what the resource declares on the screen.
                if (movie != null) {
                    Long sourceId = movie.sourceId;
                    // The categories are those of the movie's own source.
                    ArrayList<MovieCategory> categories = repository.getChannelCategories(MovieCategoryContract.buildMovieCategoryFilterUri(sourceId.intValue(), Boolean.FALSE, true, null));
                    SettingsStore settings = new TvSettings(context);
                    // Two stores are read: one with a null key and one for the movie's source.
                    MovieCategoryStore browsableManager = settings.getMovieCategoryCustom(null);
                    MovieCategoryStore hiddenManager = settings.getMovieCategoryCustom(sourceId.intValue());
                    for (MovieCategory category : categories) {
                        String categoryId = category.movieCategoryId;
                        if ("49cae091-f714-4520-87fc-a9d2b3b67e0b".equals(categoryId) || "21eadd41-ab3c-44a1-ac1e-7d8e686c7e6c".equals(categoryId)) {
                            // Skip these two fixed category ids
                            continue;
                        }
                        // A category is listed only when at least one store holds an entry for its
                        // movieCategoryId, and a null store counts as holding none. Example: an
                        // entry only in the source store still lists the category.
                        if ((browsableManager == null || browsableManager.getMovieCategory(categoryId) == null) && (hiddenManager == null || hiddenManager.getMovieCategory(categoryId) == null)) {
                            continue;
                        }
                        Preference preference = new Preference(requireActivity());
                        // Keys use the same category_ plus rowId format as the manage screen.
                        preference.setKey("category_" + category.rowId);
                        preference.setTitle(category.title);
                        preference.setPersistent(false);
                        preference.setSelectable(true);
                        preference.setEnabled(true);
                        preference.setLayoutResource(getPreferenceScreen().getLayoutResource());
                        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public final boolean onPreferenceClick(Preference preference) {
                                // Without a result action the activity finishes with no result
                                // set, so the caller gets the default canceled result.
                                if (resultAction != null) {
                                    // The data uri is the category content uri with rowId
                                    // appended, so rowId 12 gives a uri ending in /12, and
                                    // movie_id rides along as an extra.
                                    requireActivity().setResult(Activity.RESULT_OK,
                                            new Intent(resultAction, ContentUris.withAppendedId(MovieCategoryContract.movieCategoryUri, category.rowId)).putExtra("movie_id", movieId));
                                }
                                requireActivity().finish();
                                return true;
                            }
                        });
                        // Rows are appended in query order after anything the resource declares.
                        getPreferenceScreen().addPreference(preference);
                    }
                }
            }
        }
    }
}
